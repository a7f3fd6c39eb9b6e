/*
 * Runs an audio player screen that lists a playlist of tracks in a RecyclerView, drives a bound
 * AudioService with start intents, and mirrors the service's state from its broadcasts. onCreate
 * either builds the playlist straight from resource arrays or asks Audio305441_PlaylistManager to
 * load or expand it, and the result comes back through PlaylistManagerReceiver. onStart binds the
 * player and cache services and registers the receivers, and onStop saves the playlist and undoes
 * all of that. The playlist field is shared with the adapter and often with the service, and
 * isServicePlaylistActive limits most control updates to the case where the service holds this
 * same playlist.
 */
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

public class Audio305441 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean analyticsEnabled = true;
    /**
     * One checker shared by every instance of the screen; isParentReachable asks it whether the
     * parent screen can be reached, passing the "material" key.
     */
    private static ParentChecker parentNavigator = new ParentChecker();
    /**
     * Holds -1 until onCreate resolves it through ColorResolver; the share fallback in
     * onContextItemSelected passes it back to ColorResolver.
     */
    int defaultThemeColor = -1;
    /**
     * The receiver fields are non-null only between onStart and onStop; a null field tells onStart
     * to create and register a fresh receiver, and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache check; onStop cancels it and clears the field so a stopped screen gets no
     * late list refresh from it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated content of dialog 2. It is kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll offset; it stays null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area in the info dialog. onSaveInstanceState reads it from
     * the live view, onCreate restores it, and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog. They are package-visible, setStreamTrackInfo fills them for
     * live streams, onPrepareDialog copies them into the rows, and onSaveInstanceState with
     * onCreate carry them across a recreation so the dialog can be shown again without a new
     * fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is set when dialog 3 is requested and cleared
     * when the result arrives, the fetch fails or the dialog is cancelled; it is saved so a
     * recreated screen still knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Task running behind dialog 3; cancelling that dialog or destroying the activity cancels the
     * fetch through this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose metadata came back empty. shouldFetchMetadata skips that URL, so
     * asking again for the same stream shows its title at once instead of waiting for another
     * empty lookup. It is volatile so a write is seen by any thread that reads it.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays need expansion by the playlist manager. It chooses between a LOAD
     * request and building the list in place, and it makes onStop save the playlist and onRestart
     * refresh ads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only when there is no saved state; whichever of onServiceConnected or
     * updatePlaylistView first sees both a playlist and a service consumes it.
     */
    private boolean firstLoad;
    private boolean retainingInstance;
    /**
     * List of tracks; its adapter is a PlaylistAdapter, and onClick, both receivers and the cache
     * task redraw it with notifyDataSetChanged after state changes.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the progress indicator; null until
     * onCreateOptionsMenu finds it, or when the playlist is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set whenever the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; OK or cancel on that dialog clears it,
     * and onCreate uses its saved value to decide how old a loaded playlist may be.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. The service may hold this same object after onServiceConnected or
     * playTrackAt, and the playlist receiver replaces it when the manager loads or expands a list.
     * It is null until built or loaded, which most handlers check first.
     */
    private Playlist playlist;
    private CacheLoader cacheCallback;
    /**
     * View references found lazily on first use; onStop clears seekBar and trackTitleView so the
     * next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Service object taken from the binder; null before the first connection and after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioStateReceiver;
    /**
     * Cache service object; while it is null, download and delete requests go out as start intents
     * instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Request code and playlist position of a ringtone, notification or alarm request that is
     * waiting for a permission; -1 means none. Codes 1, 2 and 3 map to ringtone, notification and
     * alarm, and the pair survives the trip through the system settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Last text put in the title line; it is saved across recreation and compared against the
     * no_track string by AudioServiceReceiver.
     */
    private String statusText;
    private int toolbarColor;
    // 0xDFFFFFFF: slightly transparent white
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat buttons when their mode is off; it starts equal to the
     * accent and applyControlColors may replace it with a secondary color derived from the accent.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindPending marks a bindService call
     * whose connection has not arrived yet. Both are checked so onStart does not bind twice and
     * onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; shareMenuVisible decides whether the options menu keeps its
     * share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Whether the next blink tick shows the current time; flipped on every tick so the label
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor during activity construction, so posted work runs on
     * the main thread's queue.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Connection to AudioService; its connect callback is where the screen and the service agree
     * on one playlist and where a fresh create starts playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service itself, so later calls go straight to
            // the service object rather than through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls catch up at once; a paused service also starts the blinking time so the
            // pause is visible before any state broadcast arrives.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles playlists. A non-empty service playlist that isSameAs ours is adopted, so
            // both sides share one object with its current index and state; a non-empty different
            // playlist is left in place; an empty or missing one is replaced by ours. Every
            // hand-over resets startIndex to 0 and turns autoplay off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted object so the rows read the same
                        // state the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // firstLoad is true only after a fresh create, so binding starts a track at most
                // once. Clearing it stops later reconnects from restarting playback at track 0.
                // As in updatePlaylistView, a service playing or paused on this same playlist is left alone.
                if (firstLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    firstLoad = false;
                }
            }
            // Shuffle and repeat icons are painted from the stored modes once the service is
            // known.
            updateModeIcons();
        }

        // Only the flag is cleared here; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Connection to the cache service; the connect callback stores the service and selects
        // this screen's cache file.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Switches the shared cache service to this screen's own cache file, so URL lookups
            // made afterwards refer to this playlist's downloads.
            cacheService.switchCache("Audio305441_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the references sends isCachedFileAvailable and the context menu handlers to
            // their no-service paths.
            cacheBound = false;
            cacheService = null;
            cacheCallback = null;
        }
    };
    /**
     * Blinks the current-time label while playback is paused; each tick flips its visibility, and
     * stopBlinking ends it with the label shown.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
    /**
     * Polls the service position once a second. It re-posts itself on the seek bar only while the
     * service reports playing, so the loop ends by itself on pause or stop; a position of -1 is
     * shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int curr = audioService.getPosition();
                if (curr != -1) {
                    seekBar.setProgress(curr);
                    setCurrentTime(TimeFormatter.format(curr));
                } else {
                    seekBar.setProgress(curr);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item: its title, a bracketed list of the artist, album and year
     * that are set, and its URL when the item has one, all wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String txt = "";
        if (item != null) {
            txt = item.title;
            if (txt != null && txt.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistSet = artist != null && artist.length() > 0;
                boolean albumSet = album != null && album.length() > 0;
                boolean yearSet = year != null && year.length() > 0;
                // Parts appear in the order artist, album, year, separated by commas. Example:
                // title Intro, artist Band, album Live gives Intro (Band, Live); title Intro with
                // only album Live gives Intro (Live).
                if (artistSet || albumSet || yearSet) {
                    txt += " (";
                    if (artistSet) {
                        txt += artist;
                        if (albumSet) {
                            txt += ", " + album;
                        }
                        if (yearSet) {
                            txt += ", " + year;
                        }
                    } else if (albumSet) {
                        txt += album;
                        if (yearSet)
                            txt += ", " + year;
                    } else if (yearSet) {
                        txt += year;
                    }
                    txt += ")";
                }

                // When the item has a URL the address follows after one space, for example Intro
                // (Band, Live) followed by the item's uri.
                if (item.hasUrl()) {
                    if (txt.length() > 0)
                        txt += " ";

                    txt += item.uri;
                }
            } else {
                // Without a title the URL alone is used, or an empty text when there is none;
                // either way the result is then formatted into listening_to.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    txt = item.uri;
                else
                    txt = "";
            }
        }
        return getString(R.string.listening_to, txt);
    }

    /**
     * First step of setting a sound that needs storage access: it records the request code and
     * position, then either asks the user or acts at once when the permission is already held.
     */
    private void requestWriteStoragePermission(int requestCode, int menuItem) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = menuItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            int message = R.string.file_save_permission_request;
            // When the system says a rationale should be shown, the user first confirms the
            // reason; OK then asks the system, while Cancel, any other button or backing out drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code sent is read from pendingPermissionRequest when
                                        // OK is tapped; onRequestPermissionsResult receives it
                                        // back and uses pendingPermissionItem as the position.
                                        ActivityCompat.requestPermissions(Audio305441.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No rationale needed: the system asks directly, and the answer arrives in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: codes 1, 2 and 3 map straight to ringtone, notification and
            // alarm and are carried out now; any other code does nothing.
            switch (requestCode) {
                case 1:
                    setItemAsSound(menuItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(menuItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(menuItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending pair is cleared so a later return from the settings screen does not
            // repeat the action.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Fills the dialog texts for a live stream from its fetched metadata; artist, album and year
     * are emptied because a stream has none here.
     */
    private void setStreamTrackInfo(AudioItem item, TrackMetadata metadata) {
        // A null result or the TrackMetadata.empty() object, compared by reference, shows only the
        // item title and no stream block.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the stream goes below the item title after a blank line, so
            // Station with song Tune shows as Station, an empty line, then Tune.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream block lists online or offline status (any nonzero status counts as
            // online), current and unique listeners, peak listeners, the maximum and the bitrate,
            // one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Empty strings make onPrepareDialog hide the artist, album and year rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result path for stream info: clears the fetch references at once, then on the main thread
     * replaces the progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed rather than dismissed, so the next request builds it
                    // anew and onPrepareDialog starts a fresh fetch.
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    // A new result starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // An empty result for a URL not already skipped is recorded in lastBadUrl, so
                    // the next info request for the same stream skips the network and shows the
                    // title straight away.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && shouldFetchMetadata(item.uri)) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE uses the accent color and keeps the current image, while
     * SEQUENTIAL and any other mode reset the image and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and the service's, repaints the icon, stores
     * the mode and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the list right away; turning it off only changes the
                // mode field and leaves the order as it is.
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
            // The service's playlist is shuffled only when its order differs from ours or we have
            // none. When both fields point at one object, the shuffle above already changed it,
            // the orders match, and it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE in a preferences file shared with loadShuffleMode, so the
        // mode outlives this activity; commit writes synchronously before the toast appears.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Paints the repeat indicator: ONE_TRACK switches to the repeat-one image, ONE_TRACK and
     * ALL_TRACKS are tinted with the accent, and OFF or an unknown mode use the plain image with
     * the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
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
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service first and then to the local playlist, so both agree even
     * when they are different objects, then repaints and stores it under REPEAT_MODE; a null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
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
     * Shows an OK/Cancel dialog. One click listener serves both buttons and tells them apart by
     * the button argument; dismissing with back or by touching outside goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds this screen's playlist, so a service playing another screen's list leaves this screen
     * offering play. Missing button fields are looked up first.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlaylistActive();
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
     * True only when the cache service is bound, the URL is non-empty and the file at the cache
     * path the service reports for it exists.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Only one bad URL is remembered: after streams A and B both return empty metadata, lastBadUrl
     * is B, so A is fetched again next time. A null URL is not fetched.
     */
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step of the grant chain for changing system sounds: after confirmation the system's
     * write-settings screen is opened; refusing or backing out clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int menuItem) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = menuItem;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The data URI scopes the settings screen to this package; request
                                // code 50 brings the return into onActivityResult, which moves on
                                // to the storage permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it. When
     * the service's playlist does not match this screen's, the new list takes over only if it
     * isSameAs the service's; otherwise the method returns and the service keeps what it has.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the playing track in the new list: the service playlist's own index is
                    // used while it agrees with the service's current item, otherwise the service
                    // item is searched for by item and then by URI. Example: index 3 holds a
                    // different item than the one playing, the playing item sits at 5 in the new
                    // list, so 5 becomes current; -1 is not applied.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so it reports playing
                // or paused exactly as the service does.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist; startIndex is reset as in every other
            // hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast and swaps its text, so a quick run of messages updates the visible one
     * instead of queueing several; null or empty text shows nothing.
     */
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
     * Sets accentColor and inactiveColor and tints every control. An int of -1, which is also
     * opaque white, selects the primary color of the toolbar theme; if that theme attribute does
     * not resolve, the accent keeps its previous value.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        // The inactive tint starts as the accent and becomes the theme's secondary color, derived
        // from the accent, whenever a toolbar theme resolves.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        // Playback buttons, title and both times take the accent; shuffle and repeat take the
        // inactive tint, which updateShuffleIcon and updateRepeatIcon later change to the accent
        // for modes that are on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    // soundType: 1 ringtone, 2 notification, 4 alarm
    private void setItemAsSound(int position, int soundType) {
        // Checks the request before handing it to SetRingtoneService: external storage must be
        // mounted, a playlist must exist, the position must be valid, live streams are refused and
        // a ringtone is refused on a device without telephony. Each failure shows a long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Refusal messages name the sound type through getSoundTypeName, so soundType
                    // must be one of the three RingtoneManager types or that call throws.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the sound type;
                        // the receiver registered in onStart listens for its RINGTONE_SET and
                        // ERROR actions.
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total-time label, looking it up on first use; a missing view makes the call do
     * nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor to the index and, when possible, starts that track in the service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Playback starts only when the adapter has a row at the index and the service is
        // connected; otherwise only the cursor moved.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Playback goes through startService with the service's play action and TRACK_INDEX,
            // so the service keeps running as a started service after this screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgetting the title view makes the next updateSeekBar look it up again and fill it
            // with the service's now-playing text.
            trackTitleView = null;
            // Not yet bound: bind with the same intent and let onServiceConnected refresh the
            // controls; bound: refresh now.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Sets the current-time label, looking it up on first use; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": the lower-cased type name followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label; any other value throws
     * IllegalArgumentException.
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
     * Stores the text before showing it, so onSaveInstanceState keeps it and AudioServiceReceiver
     * can compare against it; the title view is looked up on first use.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and shows
     * progress until it answers.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305441_PlaylistManager.class);
        // An empty playlist carrying the id, the stored modes and the owner class is handed to the
        // manager through its static setter before the intent starts, since the intent carries
        // only resource ids and flags.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio305441/playlist_788346_504518_305441";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio305441_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305441_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305441_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305441_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305441_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305441_playlist.json");
        // The intent carries the same FILENAME extra as onCreate's LOAD request, together with a
        // request to save after expanding.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist: the first call creates the adapter and later calls give it the
     * new playlist, then the saved scroll spot is restored and a fresh create may start playback.
     */
    private void updatePlaylistView() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305441));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the row saved by saveListState from this activity's own preferences; 0 when
            // nothing was saved.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Autostart on a fresh create: track 0 plays when the service is stopped, or paused on
            // a different playlist. A service paused on this same playlist keeps its place, and
            // one that is playing anything is not interrupted.
            if (firstLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                firstLoad = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Because getString gets a non-null default,
     * the playlist and service fallbacks run only when no preferences object is returned; an
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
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
     * Same lookup for shuffle under PLAYLIST_MODE with SEQUENTIAL as the default, and the same
     * IllegalArgumentException on an unknown stored name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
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
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, together with the
     * playlist's playback state and current index, in this activity's own preferences file.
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
     * True when the service holds a playlist that isSameAs this screen's; seek, prev, next, the
     * pause button and all service broadcasts depend on it.
     */
    private boolean isServicePlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the check is skipped and settings count as writable; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stopping leaves the label visible, so a blink that ended in its hidden phase does not leave
     * the time missing.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as progress. Before the options menu exists refreshItem is
     * null, so the request is kept in startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if present and cancels any deferred request, so a later menu
     * rebuild does not restart it.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar and current-time label back to zero, finding the bar first if the field
     * was cleared.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar works only while the service holds this playlist; otherwise it is disabled
            // so dragging cannot seek another screen's track.
            if (audioService != null && isServicePlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is pulled only when the title view was forgotten, after
                    // playTrackAt or onStop, so text set by broadcasts is not overwritten on every
                    // refresh.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 shows as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop when playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only while the service holds this
                // playlist; setProgress calls from the updater and broadcasts arrive with fromUser
                // false and do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Passes the playlist through the manager's static setter, then asks it to SAVE under the same
     * file name that LOAD and EXPAND use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.action.SAVE",
                null, this, Audio305441_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305441_playlist.json");
        Audio305441_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * The icons follow the stored modes rather than the playlist fields, matching what onClick
     * toggles from.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other position
     * plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries use the row position as item id and the group as the action, which
        // onContextItemSelected reads back. Track info is offered only when an item exists at the
        // position, the ringtone entry also needs telephony, and an invalid position yields an
        // empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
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
        return getString(R.string.Audio305441_activity_title);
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
     * Parent class names come from the activity_000_classes array resource.
     */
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
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen opened with request code 50: if writing is now allowed
     * and a request is still pending, the storage step runs next; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestWriteStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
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
     * Handles the playback and mode buttons wired in onCreate.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service and starts at its current
                // index, or 0 without a playlist, sending PLAYER_TYPE 0 as onStart does.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop act on whatever the service plays, without checking that it is
                // this playlist.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, prev and next go to the service; otherwise
                // only the local cursor moves and the list redraws, without starting playback.
                if (isServicePlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode, not the playlist field: SEQUENTIAL becomes SHUFFLE
                // and anything else becomes SEQUENTIAL.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat from off to one track, to all tracks, and back to off, with a
                // toast for each step.
                Playlist.RepeatMode mode = loadRepeatMode();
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
     * Carries out context menu actions; the item id is the playlist position set in
     * onCreateTrackContextMenu. An id of -1 and unknown groups go to super, while every listed
     * group reports handled even when its checks stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Sound groups 1 to 3 run a two-step grant: without the write-settings grant the
                // settings screen comes first and onActivityResult resumes; with it the storage
                // permission step runs, ending in setItemAsSound.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                // Share sends plain text from getListeningText through ACTION_SEND; a missing
                // playlist or item shows a toast instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, ColorResolver.resolve(this, defaultThemeColor))
                                        : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                // Track info: storing the item and showing dialog 3 makes onPrepareDialog start
                // the matching fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable item that is not a live stream, 11 with
                // autoplay and 12 without, through the bound cache service or, when it is unbound,
                // through a DOWNLOAD start intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent path for it.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14: {
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause (16) and stop (17) apply only when the chosen row is the current track of
                // the service's playlist, and that playlist must be this one.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 seeks the service to 0 when the row is its current track and records a
                // size of 0 for the row's cache entry; for other rows only the cache size is
                // reset. The list redraws when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 removes the item from the cache, directly or by a DELETE start intent
                // when the cache service is unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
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
     * Sets up the controls and the list, restores saved state, then builds or requests the
     * playlist before applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305441_activity_title);
        // The music controls come from a ViewStub; inflating with NO_ID keeps the inflated root's
        // own id, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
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
        // The layout manager is kept in a field so saveListState and updatePlaylistView can read
        // and restore the first visible row.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // The default theme color is resolved only once; a value already set is kept.
        if (defaultThemeColor == -1) {
            defaultThemeColor = ColorResolver.resolve(this);
        }
        boolean restoringTrackInfo;
        // Restores the dialog texts, status line and progress flags saved by onSaveInstanceState
        // under the same keys.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Counts as restoring track info when a fetch was running or the info dialog was
            // showing.
            restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Only a fresh create may start playback by itself; see onServiceConnected and
        // updatePlaylistView.
        firstLoad = savedInstanceState == null;
        // When the manager is not already busy: an expandable playlist is requested by LOAD and
        // answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which then expands; a plain one is
        // built now from the four resource arrays and shown at once.
        if (!Audio305441_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305441_track_types, R.array.Audio305441_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // the saved playlist may be a day old, or any age while a track info dialog is restored
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.action.LOAD",
                        null, this, Audio305441_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305441_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(intent);
            } else {
                // The built playlist carries the stored shuffle and repeat modes and this class as
                // owner, like the one expandPlaylist prepares.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio305441/playlist_788346_504518_305441";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio305441_track_files,
                        R.array.Audio305441_track_titles,
                        R.array.Audio305441_track_descriptions,
                        R.array.Audio305441_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // Manager already loading, as after a rotation during a load: the flags are recomputed
            // only on a fresh create, the spinner is shown if it is expanding, and the playlist
            // arrives through the receiver registered in onStart.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305441_track_types, R.array.Audio305441_track_files);
            }
            if (Audio305441_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Initial tints come from the toolbar theme; onToolbarSwatchReady repaints with its text
        // color later.
        applyControlColors(-1);
    }

    // Dialog 2 shows the track info, dialog 3 is the progress while it is fetched
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2's content is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
        // and OK or cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog;
        // cancelling it cancels the running fetch and removes the dialog so it is built anew next
        // time.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * Builds the options menu: share is pinned to the toolbar or removed, and refresh is kept only
     * when the playlist is expandable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // Grabbing the refresh item lets a progress request made before the menu existed run now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running fetch, stops the blinker and drops the service reference; unbinding and
     * receiver removal already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
    }

    /**
     * Handles the options menu; anything not handled here, and the shuffle items, also go to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Refresh saves the scroll spot first, so updatePlaylistView can restore it once
                // the expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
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
            case R.id.share: {
                // Share text: the service's now-playing text unless it equals the no_track string,
                // plus the current item's URL when it has one; with no track in the service, the
                // playlist's current item; with nothing, listening to the screen title.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, getString(R.string.Audio305441_activity_title))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // These items report unhandled, so super.onOptionsItemSelected also sees them after
            // the mode change.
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

    /**
     * List scroll, playback state and current index are saved at every pause, so leaving the
     * screen by any route keeps them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored texts, or starts the fetch behind dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream block, description) shows its heading,
            // divider and text only when its field is non-empty; a missing title shows
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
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
                        // The saved offset is applied in a post so it runs after the new
                        // description text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            // Dialog 3 starts the fetch for trackInfoItem and picks a task by the item's kind:
            // live stream, bundled asset or remote file.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL already returned empty metadata skips the network and
                    // opens the info dialog with empty metadata.
                    if (shouldFetchMetadata(item.uri)) {
                        trackInfoItem = item;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305441TrackCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Asset and remote fetches report through the same listener built for this
                    // screen and item.
                    TrackInfoListener listener = new Audio305441TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, so folder tracks with uri a.mp3 gives tracks/a.mp3;
                            // otherwise the uri alone is used.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened the fetch is abandoned, and a posted
                            // step removes the progress dialog after showDialog finishes and shows
                            // a toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio305441.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // No item to fetch, as after a restore without one: the progress dialog is removed
                // again in a posted step.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode mode = loadRepeatMode();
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
     * Codes 1 to 3 come from requestWriteStoragePermission, and on a grant the stored position
     * becomes the matching sound. An empty result array, which the system delivers when a request
     * is interrupted, counts as denied. The pending pair is cleared after every result, other
     * codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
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
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Ads refresh on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read live from its scroll view only while the dialog
        // shows; otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the services, registers the three receivers and refreshes the controls; onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds the player unless it is bound or a bind is still pending, so repeated starts do
        // not stack bindings; the bind intent carries the START action and PLAYER_TYPE 0.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Marked bound at once, before the connection arrives, so a second start does not bind
            // again and onStop unbinds it.
            cacheBound = true;
        }
        // The receivers listen only while the screen is started; updates that arrive while stopped
        // are caught up by updateSeekBar at the next start.
        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerReceiver(audioStateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Controls catch up with any change made while the screen was stopped.
        updateSeekBar();
    }

    /**
     * Saves, cancels background work, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio305441_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinds also when a bind is still pending, since bindService already registered the
        // connection.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are forgotten so the next start looks them up again and refreshes the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar's background as it is; the text color then sets the
     * control tints, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Takes playlists produced by the manager and installs them in the screen and, where it was
     * following ours, in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService = true;
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Attachment is decided before the playlist field is replaced: it is skipped when
                // there is no service, or when the service holds a playlist other than the old
                // one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                // The stored modes override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio305441_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs first so the service keeps its place in the new
                    // list, then the list, icons and file are updated.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist gets the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null && isServicePlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist: it is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion is handled like loading, but without saving here, since the EXPAND
                // request asked the manager to save, and it ends the refresh spinner.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio305441_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an ERROR broadcast with the ERROR_EXPANDING status needs action, stopping
                // the spinner; PLAYLIST_SAVED is ignored, and an unknown status name makes valueOf
                // throw.
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Mirrors the service's broadcasts into the controls and status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not move these controls.
            if (isServicePlaylistActive()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);
                    // Preparing shows pause and zeroes the progress; Stopped zeroes it, shows play
                    // and blanks the status unless it is the no_track text; Playing refreshes the
                    // bar and restarts polling; Paused shows play and blinks the time.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(Audio305441.this.getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows redraw after any state change so each row can show the new state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Seek broadcasts move the bar and the label; a missing SEEK_POSITION reads as
                    // 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; non-empty text is blanked while the service is
                    // stopped, unless no_track is already shown.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(Audio305441.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio305441.this.getString(R.string.no_track);
                    }
                    setStatusText(nowPlaying);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR"
                        .equals(action)) {
                    // TRACK_CHANGED needs nothing here; ERROR puts its message in the status line
                    // when one is given.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Screen whose playlist and services the task reads off the main thread; it must be set
         * before execute, since doInBackground dereferences it at once.
         */
        Audio305441 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Needs both a playlist and a cache service; otherwise the task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // storageMounted holds CachePreferences.isCacheEnabled() and networkAvailable
                // holds isAutoDownloadEnabled().
                boolean storageMounted = CachePreferences.isCacheEnabled();
                boolean networkAvailable = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item counts only when the service holds this playlist; otherwise
                    // items are compared against AudioItem.empty().
                    boolean servicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Each pass checks isCancelled, so a cancel from onStop ends the loop between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A complete entry is marked incomplete when caching is off or its
                                // file is missing, so the list no longer shows it as downloaded.
                                if (cacheItem.complete && !(storageMounted && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading without autoplay when
                                // auto-download is on; PLAYING or STREAMING entries that are not
                                // the service's current item are set to STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (servicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the completeness check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url) && activity.cacheService.getCacheItem(url).complete
                                    && !(storageMounted && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setItemComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list redraws only when the task finished without being cancelled, reported a change
         * and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
