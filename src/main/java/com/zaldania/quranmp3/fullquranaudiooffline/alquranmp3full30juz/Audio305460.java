/*
 * Shows one playlist in a RecyclerView with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies. A fixed playlist is
 * built at once from resource arrays. An expandable one is loaded or expanded by
 * Audio305460_PlaylistManager, which hands it back through a static slot and a broadcast to
 * PlaylistManagerReceiver. Service broadcasts and a one-second poll update the title, buttons and
 * seek bar. Shuffle and repeat modes persist in shared preferences, and a per-track context menu
 * sets sounds, shares, downloads or shows track info. Binding and receivers start in onStart and
 * end in onStop.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Handles its own player-bar clicks and the adapter's row clicks and context-menu creation;
 * setupRecyclerAdapter passes this activity to the adapter in three argument positions for that
 * reason.
 */
@SuppressWarnings("deprecation")
public class Audio305460 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean controlsEnabled = true;
    /**
     * Static, so one instance is shared by every Audio305460 instance; isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static ParentChecker navHelper = new ParentChecker();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist shown in the list. It can be swapped for the service's own Playlist object in
     * onServiceConnected, or for the playlist manager's result in PlaylistManagerReceiver, so code
     * holding an older reference may see a different object from this field.
     */
    private Playlist playlist;

    /**
     * These flags gate the matching entries in onCreateTrackContextMenu and are checked again in
     * onContextItemSelected; shareInActionBar decides whether the options-menu share item is
     * pinned to the action bar or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;

    private CacheLoader cacheListener;
    private CacheSyncTask cacheSyncTask;

    /**
     * These views are looked up lazily and cached; setting one back to null makes the next setter
     * look it up again. trackTitleView doubles as a marker: updateProgressBar only rewrites the
     * title while it is null, which playTrackAt and onStop use to force a refresh.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private AudioService audioService;
    /**
     * serviceBindRequested is set as soon as bindService is called, before the connection arrives,
     * so onStart and playTrackAt do not bind twice; onStop unbinds when either flag is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver; // loads and saves the playlist
    private SetRingtoneReceiver ringtoneReceiver; // sets a ringtone, notification sound, or alarm sound.
    /**
     * Records that the refresh animation should run while the refresh menu item does not exist
     * yet; onCreateOptionsMenu consumes it, and it survives recreation through the saved state.
     */
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is found to be expandable.
     */
    private boolean needRefreshAction;
    private String statusText; // gets set before adapter is established, so it can be restored later.

    private PlayerType playerType = PlayerType.STREAM;

    private boolean blinkVisible = false;

    /**
     * True when the resource arrays describe a playlist that the manager service must load and
     * expand. It chooses between loading and building in onCreate, makes onStop save the playlist
     * and makes onRestart call AdManager.refresh.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    /**
     * It is true only on a fresh creation and is cleared by whichever of setupRecyclerAdapter and
     * onServiceConnected first sees both a playlist and the service.
     */
    private boolean autoStartPending; // to tell the service connection callback to start playing.

    private View trackInfoView; // the dialog layout for the detailed track information
    /**
     * The fields from here to trackInfoDescription hold the text of the track-info dialog (dialog
     * 2) and its scroll offset; onSaveInstanceState writes them and onCreate reads them back, so
     * the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask; // the task for getting track metadata.
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The track selected for "Track info", kept in case the dialog gets
    // interrupted by an orientation change.
    AudioItem pendingTrackItem;

    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver once, and the context-menu
     * share action passes it back to ColorResolver.resolve when a track description comes out
     * empty.
     */
    int themeId = -1;

    // The last stream URL that track info could not be retrieved for.
    volatile String lastFailedUrl;

    /**
     * Created with the no-argument constructor while the activity is constructed, so its posts run
     * on the main thread's looper; showTrackInfo and onPrepareDialog post through it to change
     * dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Both are replaced by applyThemeColors: activeColor tints the controls and any enabled
     * indicator, inactiveColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private int toolbarColor;

    private Toast toast = null;  // avoid building up a queue of toasts

    /**
     * Set from the default display's rotation in onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;

    // When asking for permissions to set a sound, remember the
    // requested sound type and the track index.
    private int pendingRingtoneType = -1;
    /**
     * -1 in either field means no sound request is pending; the paths that finish or abandon a
     * request, granted, denied or cancelled, put both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Connection to AudioService; onServiceConnected reconciles the activity's and the service's
     * playlists, handles the pending auto-start and restores the shuffle and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries a reference to the service object; get() is read once here and
            // the result is kept in audioService until onDestroy clears it.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            // Now that the service is known, the seek bar, times and play/pause buttons can be
            // drawn from its state.
            updateProgressBar();
            // Restarts the blinking time display when the service was already paused, for example
            // when the activity is recreated during a pause.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's object instead of its own so the current index and state the
                    // service updates show up in the list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the playlist managed by the service, since that's the one
                        // that gets updated as the service plays.
                        playlist = servicePlaylist;
                        // Same reset that follows every handover in this class: start index 0 and
                        // auto-play off, so playback begins through the play intent sent by
                        // playTrackAt or onClick.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-start waits for the connection, because playTrackAt does nothing while
                // audioService is null.
                // As in setupRecyclerAdapter, a service playing or paused on this same playlist is left alone.
                if (autoStartPending) {
                    // Example: a service stopped on any playlist, or playing or paused on another
                    // playlist, gets track 0 of this one; a service playing or paused on this
                    // playlist keeps going.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    autoStartPending = false;
                }
            }

            // The indicators are drawn from the saved preferences, not from either playlist,
            // because the preferences are what the shuffle and repeat toggles read back.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; cacheService is non-null only between onServiceConnected
     * and the disconnect or onStop, and each use in this class is guarded by a null check.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's own cache file name right after binding,
            // before any download or lookup can go through cacheService.
            cacheService.switchCache("Audio305460_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
            cacheListener = null;
        }
    };

    /**
     * cacheBindRequested plays the same role as serviceBindRequested for the cache connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick sets the visibility from the flag and then flips it, so the time text
                // alternates between visible and invisible on successive ticks; the Preparing,
                // Playing and Stopped branches of AudioServiceReceiver stop the timer and force
                // the text visible again.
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
     * Builds the share text for one track. Example: title "A", artist "B", no album, year "C"
     * gives "A (B, C)", then a space and the URI when hasUrl() is true. A track with no title
     * falls back to its bare URI, a null track to an empty string, and the result always goes
     * through the listening_to format string.
     */
    private String describeTrack(AudioItem track) {
        // Title, optionally followed by artist, album, and year, and the URL.
        String titleInfo;
        if (track != null) {
            titleInfo = track.title;
            if (titleInfo != null && titleInfo.length() > 0) {
                boolean hasTrackArtist = track.artist != null && track.artist.length() > 0;
                boolean hasTrackAlbum = track.album != null && track.album.length() > 0;
                boolean hasTrackYear = track.year != null && track.year.length() > 0;
                if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
                    String trackInfo = titleInfo + " (";
                    if (hasTrackArtist) {
                        trackInfo = trackInfo + track.artist;
                        if (hasTrackAlbum) {
                            trackInfo = trackInfo + ", " + track.album;
                        }
                        if (hasTrackYear) {
                            trackInfo = trackInfo + ", " + track.year;
                        }
                    } else if (hasTrackAlbum) {
                        trackInfo = trackInfo + track.album;
                        if (hasTrackYear) {
                            trackInfo = trackInfo + ", " + track.year;
                        }
                    } else if (hasTrackYear) {
                        trackInfo = trackInfo + track.year;
                    }
                    titleInfo = trackInfo + ")";
                }

                // titleInfo still holds the non-empty title at this point, so the length check
                // always adds the separating space before the URI.
                if (track.hasUrl()) {
                    if (titleInfo.length() > 0) {
                        titleInfo += " ";
                    }
                    titleInfo += track.uri;
                }
            } else {
                if (track.uri != null && track.uri.length() > 0) {
                    titleInfo = track.uri;
                } else {
                    titleInfo = ""; // no track
                }
            }
        } else {
            titleInfo = "";
        }
        return getString(R.string.listening_to, titleInfo);
    }

    /**
     * Called only once canWriteSettings() is true. It stores the request, then sets the sound at
     * once when storage write permission is held, or asks for that permission, first showing a
     * rationale dialog when the platform says one is due.
     */
    private void applySoundWithPermission(final int ringtoneType, final int trackId) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type 1, 2 or 3 doubles as the permission request code,
                                // which is how onRequestPermissionsResult knows which sound to
                                // set.
                                ActivityCompat.requestPermissions(Audio305460.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
               showConfirmDialog(message, listener, cancelListener);
            } else {
                // No rationale is needed, so the request goes straight to the system with the same
                // type-as-request-code scheme.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // permission is granted.
            // start the set-ringtone service.
            switch (ringtoneType) {
            // Maps this class's codes 1, 2 and 3 to the RingtoneManager constants; any other code
            // sets nothing and just clears the pending state below.
            case 1: startSetSoundService(trackId, RingtoneManager.TYPE_RINGTONE); break;
            case 2: startSetSoundService(trackId, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: startSetSoundService(trackId, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Fills the track-info fields from a finished lookup and swaps the progress dialog for the
     * info dialog. The work is posted to the main-thread handler, so the dialog changes happen
     * after the current call returns; the IOException path in onPrepareDialog relies on this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;  // make sure the task gets garbage-collected
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Treats both null and the shared TrackMetadata.empty() instance as no
                    // metadata; the comparison is by reference, not by content.
                    boolean hasMetadata = metadata != null && metadata != TrackMetadata.empty();

                    String newline = System.getProperty("line.separator");
                    if (hasMetadata) {
                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title the dialog title becomes the track title, two line
                            // separators, then the song title, e.g. "Station" + blank line +
                            // "Song".
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Starts with an online or offline line chosen by status != 0, then
                        // appends the listener counts, peak, maximum and bitrate lines, each
                        // joined with the platform line separator.
                        String fmt = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String sep = newline;
                        String subfmt = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        fmt += sep + subfmt;
                        subfmt = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        fmt += sep + subfmt;
                        subfmt = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        fmt += sep + subfmt;
                        subfmt = getString(R.string.metadata_bitrate, metadata.bitrate);
                        fmt += sep + subfmt;
                        trackInfoShoutcast = fmt;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank after a lookup, so onPrepareDialog
                    // hides those three sections; only title, stream statistics and description
                    // can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new lookup resets the scroll offset; only a dialog restored in onCreate
                    // keeps the saved one.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Dialog 2 is the track-info dialog; onPrepareDialog copies the fields set
                    // above into its views.
                    showDialog(2);
                    // Remembers a live stream whose lookup gave nothing, so the next request for
                    // the same URL in onPrepareDialog skips the lookup and shows the empty info at
                    // once.
                    if (!hasMetadata && item.type.isLiveStream() && differsFromLastFailed(item.uri)) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Tints the shuffle button from the mode: SHUFFLE keeps the current drawable and uses
     * activeColor, any other mode resets the drawable and uses inactiveColor. Nothing happens when
     * the layout has no shuffle button.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton playbackIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (playbackIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                playbackIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                playbackIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                playbackIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                playbackIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                playbackIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * @param shuffleMode the new shuffle mode for the playlist
     * @param message  null or an empty string to suppress the toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to both playlists, redraws the indicator and persists the mode under
        // PLAYLIST_MODE, which loadShuffleMode reads back and which the shuffle button toggles
        // from.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // After the activity's playlist is shuffled, the service's playlist is shuffled
                // only when hasSameOrder reports that its order differs from the activity's.
                boolean sameTracks = false;
                if (playlist != null)
                    sameTracks = servicePlaylist.hasSameOrder(playlist);
                if (!sameTracks)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The preference file name and keys are shared by setShuffleMode, setRepeatMode and the
        // two load methods; commit() writes synchronously before the toast is shown.
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable
     * and differ in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * @param repeatMode the new repeat mode for the playlist
     * @param message  null or an empty string to suppress the toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Sets the mode on the service and on the activity's playlist separately, because they may
        // be different objects, then persists it under REPEAT_MODE for loadRepeatMode and the
        // repeat toggle.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton; dismissing the dialog
     * by back or outside touch goes to cancelListener instead, so callers clear pending state in
     * both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * After each call exactly one of the play and pause buttons is visible; both views are looked
     * up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show the pause button only while this activity's playlist is playing.
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The checks run left to right, so a missing service or a null or empty URL returns false
     * before the cache path is asked for.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Report whether the URL differs from the last one we failed
     * to get track info for.
     *
     * @param newUrl the current asset or stream URL
     * @return true if it is okay to try retrieving track info
     */
    private boolean differsFromLastFailed(String newUrl) {
        // A null URL is never retried; while lastFailedUrl is null any non-null URL counts as new.
        boolean okToRetry = newUrl != null && !newUrl.equals(lastFailedUrl);
        return okToRetry;
    }

    /**
     * Stores the request, then asks whether to open the system screen for this app's
     * write-settings permission; that screen returns to onActivityResult with request code 50,
     * which resumes the request through applySoundWithPermission.
     */
    private void askWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
            String message = getString(R.string.write_settings_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Only the positive button falls through to open the settings screen;
                            // every other button clears the request and returns.
                            break;
                        default:
                            // cancel
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            return;
                    }

                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                    // The result is handled in onActivityResult.
                    Audio305460.this.startActivityForResult(intent, 50);
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            };
            showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service's
     * playlist neither matches the activity's old playlist nor is the same as the new one, the
     * method returns and the service keeps its own list. Otherwise the new playlist takes the
     * service's current index and playback state before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Take the current index from the service's playlist, or
                    // look up the service's current track in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is the one the
                    // service reports as current. Example: index 4 holding a different item is
                    // replaced by the current item's position in the new playlist, found with
                    // indexOf and, failing that, indexOfUri.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or when the checks above passed.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast and only changes its text, so quick repeated taps replace the message
     * instead of queuing several toasts; null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Derives the two control colours and applies them to the player controls. 0xFFFFFFFF is taken
     * as no colour given, so activeColor comes from the toolbar theme's primary colour; any other
     * value is used directly. inactiveColor is the theme's secondary colour for activeColor, or
     * equals activeColor when no toolbar theme is set.
     */
    private void applyThemeColors(int color) {
        if (color == 0xFFFFFFFF) {
            // color is unknown, apply theme-based colors
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Final step of the set-sound flow. It refuses with a long toast when external storage is not
     * mounted, when there is no playlist or no item at trackIndex, when the item is a live stream,
     * or when a ringtone is asked for without telephony; otherwise it sends the item, the playlist
     * folder and the sound type to SetRingtoneService.
     */
    private void startSetSoundService(int trackIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds go
                        // ahead without one.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", track);
                            setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeCode) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeCode);
        }
    }

    /**
     * Plays a row: marks it current in the activity's playlist, then, only when the adapter has an
     * item there and the service is known, hands the playlist to the service and sends the play
     * action with TRACK_INDEX. Without a service nothing is sent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            trackTitleView = null; // refresh
            // A start without a bound service also binds it, so onServiceConnected redraws the
            // controls; when already bound, the progress bar is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressBar();
            }
        }
    }

    private void setCurrentTimeText(String timeCode) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeCode);
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased to "audio", plus "_event".
     */
    private static String getAnalyticsEvent() {
        String eventName = "Audio";
        String analyticsEvent = eventName.toLowerCase() + "_event";
        return analyticsEvent;
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only the three types handled.
     */
    private String getSoundTypeName(int soundType) {
        String typeName = null;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            String errorMessage = "Invalid type: " + soundType;
            throw new IllegalArgumentException(errorMessage);
        }
        return typeName;
    }

    /**
     * statusText is stored before the view lookup so the title survives recreation through
     * onSaveInstanceState even when the title view is missing.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the background. The builder's playlist
     * goes into the manager's static slot before the EXPAND intent is sent; the intent carries the
     * four resource array ids, the JSON file name and SAVE_AFTER_EXPANDING. The answer comes back
     * as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the refresh animation
     * started here.
     */
    private void expandPlaylistAsync() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305460_PlaylistManager.class);

        Playlist.PlaylistExpander pmBuilder = new Playlist.PlaylistExpander(this);
        pmBuilder.playlistId = "Audio305460/playlist_788346_504518_305460";
        pmBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        pmBuilder.shuffleMode = loadShuffleMode();
        pmBuilder.repeatMode = loadRepeatMode();
        pmBuilder.ownerClassName = getClass().getName();
        Audio305460_PlaylistManager.setCurrentPlaylist(pmBuilder.build());

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305460_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305460_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305460_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305460_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305460_playlist.json");

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Call after playlist is fully initialized.
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            // The first call creates the adapter; later calls, such as after a load or expansion,
            // only hand the existing adapter the new playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                PlaylistAdapter myAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305460);
                recyclerView.setAdapter(myAdapter);
            } else {
                PlaylistAdapter myAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (myAdapter != null) {
                    myAdapter.setPlaylist(playlist);
                }
            }

            // Restore the previous scroll position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Reads the row saved by saveListPosition from this activity's private
                // preferences; 0 when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-start here plays track 0 only when the service is stopped, or paused on a
            // different playlist; a service that is playing keeps playing. onServiceConnected
            // differs: it also takes over a service playing another playlist.
            if (autoStartPending && playlist != null && audioService != null) {
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent; Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. The fallback chain of
     * playlist, then service, then OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the last
     * fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is (RecyclerView.NO_POSITION), plus the
     * playlist's state and current index, to this activity's private preferences;
     * setupRecyclerAdapter restores only the row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and holds a playlist isSameAs this activity's, whatever its
     * playback state; a paused or stopped service on this playlist also counts. Most controls use
     * it to decide whether the service's state belongs to this screen.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * Below Android 6.0 (API 23) the write-settings permission comes with installation, so only
     * newer versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasSettingsPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!hasSettingsPermission) {
            hasSettingsPermission = Settings.System.canWrite(this);
        }
        return hasSettingsPermission;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony; a missing TelephonyManager is treated
     * as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Expanding the refresh item's action view shows it as busy; without the item yet, the request
     * is parked in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // Start it once the menu item is available.
            startProgressPending = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Redraws the seek bar and times from the service. The bar is enabled only while the service
     * holds this activity's playlist, its max is the track duration, a -1 position or duration is
     * shown as "0:00", and the one-second progressUpdater loop starts only while audio is playing.
     */
    private void updateProgressBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // Only a reset title view (null) takes the service's now-playing text, so a
                    // title set by a broadcast is not overwritten on each refresh.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call; only user drags act, seeking the service
                // when it holds this playlist and always updating the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service once a second: each run sets the bar and time text and reschedules itself
     * only while the service reports playing, so the loop ends on pause or stop. It also ends once
     * onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Save the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // Saving goes through the manager's static slot: the playlist is stored there and then the
        // SAVE intent with the file name is sent. The PLAYLIST_SAVED reply reaches
        // PlaylistManagerReceiver but takes no action there.
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.action.SAVE", null, Audio305460.this, Audio305460_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305460_playlist.json");
        Audio305460_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative row indexes are ignored.
     */
    @Override
    public final void onItemClick(int rowIndex) {
        if (rowIndex >= 0) {
            playTrackAt(rowIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // No item-specific menu entries, but still show the title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are only offered on devices with a phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The two analytics getters return the screen title string and the fixed type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audio305460_activity_title);
        return activityTitle;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Audio";
        return activityType;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Delegates to the shared navHelper with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = navHelper.isReachable(this, "material");
        return reachable;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * askWriteSettingsPermission. If the permission now holds and a request is pending, the flow
     * continues with the storage check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the write settings screen.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play, pause and stop go to the service as intents; previous and next
     * go to the service only when it holds this playlist, and otherwise move the activity's own
     * cursor and redraw the list; shuffle and repeat cycle the persisted modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio305460.this, audioService.getClass());
                    // Plays from the playlist's current index, or 0 without a playlist;
                    // PLAYER_TYPE 0 matches the value onStart sends when binding.
                    startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, Audio305460.this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, Audio305460.this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                boolean matchesAudioService = isPlayingPlaylist();
                if (matchesAudioService) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, Audio305460.this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                boolean matchesAudioService = isPlayingPlaylist();
                if (matchesAudioService) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, Audio305460.this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the persisted mode, not the playlist's field, so the toggle and the
                // indicator drawn from loadShuffleMode stay in step.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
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

    /**
     * The item id is the row index and the group id picks the action; an id of -1 or an unknown
     * group goes to the superclass. Every group handled here reports the item as handled, even
     * when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean itemHandled;
        int rowIndex = menuItem.getItemId();
        if (rowIndex != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    // Sound flow order: write-settings permission first, through
                    // askWriteSettingsPermission when missing, then storage permission and the
                    // service call in applySoundWithPermission.
                    if (canWriteSettings()) {
                        final int ringtoneId = 1;
                        applySoundWithPermission(ringtoneId, rowIndex);
                    } else {
                        askWriteSettingsPermission(1, rowIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        final int notificationSoundId = 2;
                        applySoundWithPermission(notificationSoundId, rowIndex);
                    } else {
                        askWriteSettingsPermission(2, rowIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        final int alarmSoundId = 3;
                        applySoundWithPermission(alarmSoundId, rowIndex);
                    } else {
                        askWriteSettingsPermission(3, rowIndex);
                    }
                }
                break;
            case 4: // share
                if (shareMenuEnabled) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(rowIndex);
                        if (trackItem != null) {
                            String message = describeTrack(trackItem);

                            // With an empty description the text instead names the value
                            // ColorResolver.resolve gives for themeId.
                            if (message.length() == 0) {
                                String themeName = ColorResolver.resolve(this, themeId);
                                message = getString(R.string.listening_to, themeName);
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null)
                        startActivity(i);
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(rowIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog(3) reads
                        // pendingTrackItem and starts the lookup task.
                        showDialog(3);
                    }
                }
                break;
            // Downloads go through the bound cache service when available, otherwise the same
            // request is sent as a DOWNLOAD intent; group 11 sets AUTOPLAY to true and group 12 to
            // false. Live streams and items that are not cacheable are skipped.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(rowIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(trackItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(rowIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(trackItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(rowIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14: // play
                playTrackAt(rowIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 15: // play
                playTrackAt(rowIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only on the row that is current in a playlist the service
                // holds; other rows are ignored.
                if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, Audio305460.this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(audioService.getStopAction(), null, Audio305460.this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            // For the current row of a service-held playlist this seeks to 0; in that case and for
            // other rows, a bound cache service also has the row's recorded size set to 0, and the
            // list is redrawn.
            case 18: // seek to beginning
                if (audioService != null && playlist != null) {
                    boolean listUpdated;
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(rowIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(rowIndex), 0);
                        }
                        listUpdated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(rowIndex), 0);
                        listUpdated = true;
                    } else {
                        listUpdated = false;
                    }

                    if (listUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service when available, otherwise by
            // DELETE intent.
            case 19: // delete
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(rowIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Returns straight away, so the itemHandled = true below is skipped for groups not
            // handled here.
            default:
                return super.onContextItemSelected(menuItem);
            }
            itemHandled = true;
        } else {
            itemHandled = super.onContextItemSelected(menuItem);
        }
        return itemHandled;
    }

    /**
     * Builds the screen: inflates the player bar, wires its buttons to onClick, sets up the list,
     * restores dialog and status state, then either asks the manager to load an expandable
     * playlist or builds a fixed one from the resource arrays and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305460_activity_title);
        // The player bar lives in a ViewStub; setInflatedId(NO_ID) gives the inflated layout no
        // id, and the stub is hidden if inflation yields nothing.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the RecyclerView
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ColorResolver.resolve(this);
        }

        boolean hasShownTrackInfo;
        // Keys here match onSaveInstanceState; a track-info dialog that was shown or in progress
        // sets hasShownTrackInfo, which makes the load below pass a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasShownTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasShownTrackInfo = false;
        }

        // Only start playing automatically when not restoring saved state.
        autoStartPending = savedInstanceState == null;

        // When the manager is not already loading, an expandable playlist is requested from it
        // with a LOAD intent, and a fixed playlist is built here from the resource arrays.
        if (!Audio305460_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305460_track_types, R.array.Audio305460_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, sent as MAX_AGE_MILLISECS; a
                // recreated track-info dialog sends 0 instead.
                long loadTimeout = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo || hasShownTrackInfo) {
                    loadTimeout = 0L;
                }

                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.action.LOAD", null, this, Audio305460_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305460_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", loadTimeout);
                startService(intent);
            } else {
                Playlist.PlaylistExpander pmBuilder = new Playlist.PlaylistExpander(this);
                pmBuilder.playlistId = "Audio305460/playlist_788346_504518_305460";

                // addTracks fills the builder from the files, titles, descriptions and track-type
                // arrays and returns the builder used below.
                Playlist.PlaylistExpander filledBuilder = pmBuilder.addTracks(this, R.array.Audio305460_track_files, R.array.Audio305460_track_titles, R.array.Audio305460_track_descriptions, R.array.Audio305460_track_types);

                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = loadShuffleMode();
                filledBuilder.repeatMode = loadRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();

                // A fixed playlist is complete here, so setupRecyclerAdapter can run at once; an
                // expandable one reaches it through PlaylistManagerReceiver.
                playlist = filledBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            // The playlist is still loading; it arrives through the playlist receiver.
            if (savedInstanceState == null) {
                // On a fresh start while a load is running both flags are computed from the
                // arrays; after recreation the restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305460_track_types, R.array.Audio305460_track_files);
            }
            // A running expansion resumes the refresh animation, or parks it until the menu
            // exists.
            if (Audio305460_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // So the volume keys control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        WindowManager windowMetrics = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMetrics.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF selects the theme-derived colours in applyThemeColors; onToolbarSwatchReady
        // later applies the status bar colour.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Managed dialogs: the platform calls this once per id and reuses the dialog until
     * removeDialog, calling onPrepareDialog before each show. Dialog 2 shows track info, dialog 3
     * is the cancelable progress dialog for the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2: // track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case 3: // getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the running lookup, drops the pending
                    // item and removes the dialog so the next request builds a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon when shareInActionBar is set,
        // and removed otherwise.
        if (shareInActionBar) {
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

        // The refresh item exists only when needRefreshAction is set; keeping a reference lets a
        // parked refresh animation start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running lookup, stops the blink timer and drops the service reference; the
     * unbinding itself already ran in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        audioService = null;
    }

    /**
     * Options menu: stop goes to the service, refresh saves the scroll row and re-expands the
     * playlist, the repeat items apply only with a playlist, the shuffle items always apply, and
     * share builds text from the service or the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, Audio305460.this, audioService.getClass());
                startService(startIntent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The row is saved first because setupRecyclerAdapter scrolls back to it once the expanded
        // playlist arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylistAsync();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.share:
            // Share the title of the current track, with its URL if it has one.
            String message = "";
            // Prefers the service's now-playing text unless it is empty or the no_track text.
            // Example: title "X" on a track with a URL gives the listening_to text for "X", a
            // space, then the URI. Without a service track the playlist's current item goes
            // through describeTrack.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.hasUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += track.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeTrack(playlist.getCurrentItem());
            }

            // With nothing to describe, the shared text names the screen.
            if (message.length() == 0) {
                String screenTitle = getString(R.string.Audio305460_activity_title);
                message = getString(R.string.listening_to, screenTitle);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row so a later setupRecyclerAdapter can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2: copies the stored fields into the info view, hiding the heading, rule and text of
     * each of the five sections whose value is null or empty. Dialog 3: starts the lookup task for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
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
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the text is laid out.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The local copy keeps the item for the posted fallback below, since the field is
            // cleared on the IOException path.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // Live streams use StreamTrackInfoTask on the URL unless that URL failed last
                // time, in which case the empty info is shown without a lookup.
                if (pendingTrackItem.type.isLiveStream()) {
                    if (differsFromLastFailed(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305460TrackCallback(this, pendingTrackItem));
                        trackInfoTask = task;
                        task.execute(new String[] { pendingTrackItem.uri });
                    } else {
                        showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = pendingTrackItem;
                    TrackInfoListener trackInfoAssetListener = new Audio305460TrackInfoListener(this, pendingTrackItem);

                    // Asset items are opened through AssetManager.openFd under the playlist
                    // folder; other items go to RemoteTrackInfoTask by URI.
                    if (pendingTrackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoAssetListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String assetName = pendingTrackItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and name "a.mp3" give "audio/a.mp3". A null
                            // or empty folder gives the bare name.
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            // Shows the empty info through the handler so the progress dialog is
                            // swapped only after this prepare call has finished.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else { // a file
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(trackInfoAssetListener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[] { pendingTrackItem.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu items that match the persisted shuffle and
     * repeat modes; an unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                case OFF: repeatItemId = R.id.repeat_mode_off; break;
                case ONE_TRACK: repeatItemId = R.id.repeat_mode_single; break;
                case ALL_TRACKS: repeatItemId = R.id.repeat_mode_all; break;
                default: repeatItemId = R.id.repeat_mode_off; break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from applySoundWithPermission; a granted result sets that
     * sound for pendingTrackIndex. The pending fields are cleared afterwards for every request
     * code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate restores; the dialog's scroll offset is read from the live view and
     * written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once each, registers the three receivers, reads the
     * default play mode and redraws the progress bar. The bind flags stop a second bind when
     * onStart runs again before onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and PLAYER_TYPE 0 ride on the bind intent; bindService with
            // BIND_AUTO_CREATE creates the service when needed but does not deliver the intent to
            // onStartCommand.
            Intent startIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, Audio305460.this, AudioService.class);
            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateProgressBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels cache sync,
     * unbinds both services, unregisters the receivers and resets cached views. Clearing seekBar
     * ends the progressUpdater loop at its next run.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio305460_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when only serviceBindRequested is set covers a bind that was requested but has
        // not connected yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no toolbar colour, so the player bar keeps its background; the status bar colour
     * still goes to applyThemeColors, where 0xFFFFFFFF picks the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets audio_main as the layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listen for results of setting ringtones, notification sounds, and alarm sounds.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both result actions are received and produce no change on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Listen for changes made to the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the manager's results. LOADED and EXPANDED install the manager's current
         * playlist with the persisted modes, reconcile it with the service and redraw; NOT_LOADED
         * triggers an expansion from the resource arrays; ERROR with ERROR_EXPANDING stops the
         * refresh animation; SAVED takes no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or the same one.
                boolean serviceProvides = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // serviceProvides was computed before playlist is replaced below, so it compares
                // the service against the previous playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist currentPlaylist = Audio305460_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();

                    Playlist.ShuffleMode newShuffleMode = loadShuffleMode();
                    updateShuffleIcon(newShuffleMode);
                    Playlist.RepeatMode newRepeatMode = loadRepeatMode();
                    updateRepeatIcon(newRepeatMode);

                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (serviceProvides) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressBar();
                    // Resumes the blinking time when the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylistAsync();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed against the previous playlist, as in the loaded branch.
                boolean syncable = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist currentPlaylist = Audio305460_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();

                    Playlist.ShuffleMode newShuffleMode = loadShuffleMode();
                    updateShuffleIcon(newShuffleMode);
                    Playlist.RepeatMode newRepeatMode = loadRepeatMode();
                    updateRepeatIcon(newRepeatMode);

                    if (syncable) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the animation started by expandPlaylistAsync, also when no playlist came
                // back.
                stopRefreshAnimation();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; the status extra is parsed with
                // PlaylistStatus.valueOf.
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listen for messages indicating progress playing, or changes to the current track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds this activity's playlist, so playback
         * of a different playlist leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matchesAudioService = isPlayingPlaylist();
            if (matchesAudioService) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                    switch (playbackState) {
                    // Preparing shows the pause button, stops the blink and resets the bar and
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateProgressBar();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                    }

                    // Redraws the list after every state change so row play states follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and time text directly, alongside the
                    // one-second poll.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0)
                        trackTitle = getString(R.string.no_track);
                    else {
                        // While stopped, a non-empty now-playing text becomes "" unless the title
                        // currently shows no_track; an empty text always becomes no_track.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch; TRACK_CHANGED gets no handling here. The
                    // error text replaces the title.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's items up to date with
     * the files on disk and the playback state of the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the activity's fields through this reference, which must be set before
         * execute. It walks the playlist, checking isCancelled between items, and returns whether
         * any cache entry changed.
         */
        Audio305460 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheModified;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchesService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in as the
                    // current item, so no row of this playlist counts as current.
                    AudioItem lastItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    cacheModified = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem curItem = activity.playlist.getItem(i);
                        if (curItem != null) {
                            String url = curItem.uri;
                            boolean currentItem = curItem.isSameAs(lastItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheInfo = activity.cacheService.getCacheItem(url);
                                // A complete entry keeps its flag only when autoDelete is on and
                                // its file exists. Example: autoDelete on and file gone, or
                                // autoDelete off, both clear the flag.
                                if (cacheInfo.complete && !(autoDelete && activity.cachedFileExists(url))) {
                                    activity.cacheService.setItemComplete(url, false);
                                    cacheModified = true;
                                }
                                CacheItem.CacheState cacheState = cacheInfo.state;
                                // With auto-download on, queued cacheable non-stream items start
                                // downloading; otherwise a PLAYING or STREAMING entry that is not
                                // the service's current item is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (curItem.isCacheable() && !curItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(curItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matchesService || !currentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheModified = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left as is when stopped.
                            if (matchesService && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        cacheModified = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        cacheModified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the complete flags are rechecked, with the same rule
                    // as above.
                    int itemCount = activity.playlist.size();
                    cacheModified = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem curItem = activity.playlist.getItem(i);
                        if (curItem != null) {
                            String url = curItem.uri;
                            if (activity.cacheService.containsItem(url) && activity.cacheService.getCacheItem(url).complete && !(autoDelete && activity.cachedFileExists(url))) {
                                activity.cacheService.setItemComplete(url, false);
                                cacheModified = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                cacheModified = false;
            }
            return new Boolean(cacheModified);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only for a task that was not cancelled and changed at least one
         * entry.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheModified = (Boolean)result;
            if (!isCancelled() && cacheModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
