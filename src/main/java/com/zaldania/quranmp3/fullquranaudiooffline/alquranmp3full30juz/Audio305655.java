/*
 * Shows a screen that lists audio tracks and controls their playback. It has play, pause, previous
 * and next buttons, a seek bar, shuffle and repeat toggles, and a per-track context menu for track
 * info, setting a sound, sharing and cache actions. In onStart it binds to AudioService for
 * playback and to AudioCacheService for caching and registers three broadcast receivers, and
 * onStop undoes all of this. Player broadcasts change the UI only while the service holds this
 * screen's own playlist, which isPlayingPlaylist checks. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Audio305655_PlaylistManager, which
 * reports back by broadcast. Shuffle and repeat modes are kept in shared preferences and read back
 * through loadShuffleMode and loadRepeatMode.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.Manifest;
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

public class Audio305655 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener{

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentChecker helper = new ParentChecker();

    /**
     * Root view of the track-info dialog. It is inflated in onCreateDialog, filled by
     * onPrepareDialog and read by onSaveInstanceState for the description's scroll offset. It
     * stays null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Tint for the play, pause, previous and next icons, the title and time labels, and active
     * shuffle or repeat indicators. applyThemeColors replaces the initial value before the
     * controls are tinted.
     */
    private int themeColor = -536870913;

    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors sets it to themeColor,
     * then to the toolbar theme's secondary color when a toolbar theme resolves.
     */
    private int accentColor = -536870913;

    /**
     * Background color of the control bar, taken from the toolbar swatch in onToolbarSwatchReady
     * whenever the swatch supplies one other than -1.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is saved and restored across recreation and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * -1 means not resolved yet. onCreate fills it from ColorResolver.
     */
    int fallbackTitleResId = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound action
     * that waits on a permission; -1 in either means none. The set-as-sound chain writes both
     * together and clears both together once it finishes or is declined.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Registered in onStart and unregistered in onStop, so it hears player broadcasts only while
     * the activity is started. Every broadcast is ignored unless the service holds this activity's
     * own playlist, so playback started from another screen cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean onPlaylistNow = isPlayingPlaylist();
            if (onPlaylistNow) {

                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown name, so the service must always
                    // send the name of a PlaybackState constant in the STATE extra.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    switch (newState) {

                        // The pause button appears as soon as preparation starts. Any paused blink
                        // stops, and progress goes back to 0:00 before the new track has a known
                        // duration.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && elapsedTimeView != null) {
                                blinker.stop();
                                elapsedTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            break;

                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast that arrives
                            // after a restart looks the bar up again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && elapsedTimeView != null) {
                                blinker.stop();
                                elapsedTimeView.setVisibility(View.VISIBLE);
                            }

                            // A real track name is blanked on stop, but the no_track placeholder
                            // stays, so the screen never goes from "no track" to empty.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar reads duration and position from the service and
                            // schedules progressUpdater, which then advances the bar once a
                            // second.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && elapsedTimeView != null) {
                                blinker.stop();
                                elapsedTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // The elapsed time keeps blinking through BlinkTimer until a later
                            // Preparing, Playing or Stopped state stops the blink and makes the
                            // label visible again.
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;

                        default:
                            break;
                    }

                    // Runs for every state, including those the switch ignores, so each row can
                    // redraw its playback mark. recyclerView must already be set by onCreate here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // Updates are dropped while the bar has not been looked up yet; the next
                    // updateSeekBar catches up from the service's position.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setElapsedTime(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no_track placeholder. A non-empty text
                    // that arrives while the service is stopped is blanked instead, unless the
                    // title already shows the placeholder.
                    if ((text == null) || text.length() == 0) {
                        text = getString(R.string.no_track);

                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                    // track changes need no handling here

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    // A missing message leaves the current title in place; any message replaces
                    // the track title until the next title update.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one track. It takes the title, then whichever of artist, album and
     * year are non-empty in parentheses, joined by commas, then the URI for a cacheable item. For
     * title "T", artist "A", no album and year "Y" the label body is "T (A, Y)". Without a title
     * the URI alone is used, and a null item gives an empty body. The body is always wrapped in
     * the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem) {

        String description = "";
        if (audioItem != null) {
            description = audioItem.title;

            if (description != null && description.length() > 0) {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String albumYear = audioItem.year;
                boolean gotArtist = (artistName != null) && (artistName.length() > 0);
                boolean gotAlbum = (albumName != null) && (albumName.length() > 0);
                boolean gotYear = (albumYear != null) && (albumYear.length() > 0);

                // Each present part is preceded by ", " except the first. So album "B" alone gives
                // "T (B)" and artist plus album gives "T (A, B)".
                if (gotArtist || gotAlbum || gotYear) {
                    description += " (";
                    if (gotArtist) {
                        description += artistName;
                        if (gotAlbum == true) {
                            description += ", " + albumName;
                        }
                        if (gotYear) {
                            description += ", " + albumYear;
                        }
                    } else if (gotAlbum) {
                        description += albumName;
                        if (gotYear) {
                            description += ", " + albumYear;
                        }
                    } else if (gotYear) {
                        description += albumYear;
                    }
                    description += ")";
                }

                // For a cacheable item the URI follows after one space; when the title is present
                // the description is never empty at this point.
                if (audioItem.isCacheable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                // With an empty or null title the label falls back to the URI; a null or empty URI
                // leaves the body empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                } else {
                    description = "";
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Content of the track-info dialog. showTrackInfo or the tag listener fills these,
     * onPrepareDialog reads them, and onSaveInstanceState stores them so the dialog can be rebuilt
     * after recreation. trackInfoScrollY holds the description's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACKINFO), read by
     * onPrepareDialog and cleared when the lookup finishes or is cancelled. It is saved as a
     * parcelable so that onCreate treats a lookup in progress as pending track info after
     * recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * The lookup in progress, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True while the info dialog is meant to be open. Its OK button and cancel listener reset it,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * URI of the last stream whose metadata lookup reported an error; hasNewHtml uses it to skip a
     * repeat lookup of the same URI. Declared volatile so a write on any thread becomes visible to
     * readers on others.
     */
    volatile String lastBadHtml;

    /**
     * Second step of the set-as-sound chain, reached once write-settings access is held. It stores
     * the request so onRequestPermissionsResult can finish it, then asks for
     * WRITE_EXTERNAL_STORAGE, first through a confirmation dialog when the platform says a
     * rationale should be shown. With the permission already held it calls setAsSound at once.
     * Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code only clears the
     * pending state.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {

        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        int readStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readStorage != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored field, which the dialog's negative
                                        // button and cancel listener clear, so the permission
                                        // result arrives under the code saved when the chain
                                        // began.
                                        ActivityCompat.requestPermissions(Audio305655.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionCode);
                                        break;
                                    // Cancel and any other button drop the pending request, so no
                                    // later permission result can act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // Without a rationale the system prompt appears at once; its answer comes back
                // through onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(Audio305655.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

        } else {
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
            // Cleared after a direct call so onActivityResult cannot replay the finished request.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Receives the stream metadata task's result, real metadata or TrackMetadata.empty(). It
     * clears the task bookkeeping at once. It then posts to the main thread, closes the progress
     * dialog, fills the dialog fields and shows DIALOG_TRACKINFO. Artist, album and year are
     * always blank for streams; status, listener counts and bitrate go into trackInfoShoutcast
     * instead. Nothing is shown when handler is null.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata shoutcastMetadata) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_GET_TRACKINFO);

                    String endLine = System.getProperty("line.separator");
                    // The != test compares references, so metadata counts as absent only when it
                    // is null or the very object that empty() returns.
                    if (shoutcastMetadata != null && shoutcastMetadata != TrackMetadata.empty()) {
                        // A non-empty song title is shown under the item title after one blank
                        // line, since endLine is added twice.
                        if (shoutcastMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + endLine + endLine + shoutcastMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A status of 0 reads as offline and any other value as online. Listener
                        // counts, peak, maximum and bitrate then follow, each on its own line.
                        trackInfoShoutcast = String.valueOf(
                                ((shoutcastMetadata.status != 0) ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))) + endLine
                                + getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners,
                                        shoutcastMetadata.uniqueListeners)
                                + endLine
                                + getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners)
                                + endLine
                                + getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners)
                                + endLine
                                + getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog, which checks this flag, fills the
                    // fields instead of leaving the view as inflated.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACKINFO);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current icon with themeColor. SEQUENTIAL and any other mode reset the
     * shuffle icon and tint it with accentColor. A layout without the indicator leaves nothing to
     * update.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, which may be
     * separate objects. The service copy is shuffled only when there is no local playlist or its
     * order differs from the local one after the local shuffle, so a playlist object the two share
     * is not shuffled twice. The mode is stored under PLAYLIST_MODE with a synchronous commit. A
     * toast shows modeMessage when it is non-empty; the options menu passes null to skip it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String modeMessage) {

        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        // The file name must match the one loadShuffleMode and loadRepeatMode read, or the toggle
        // and the menu checks would disagree.
        SharedPreferences sharedPref = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor preferenceEditor = sharedPref.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString("PLAYLIST_MODE", newMode.name());
                preferenceEditor.commit();
            }
        }

        if ((modeMessage != null) && (modeMessage.length() > 0)) {
            showToast(modeMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in themeColor,
     * and ALL_TRACKS the plain icon in themeColor. Any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist. It then updates the
     * indicator, stores the mode under REPEAT_MODE and shows modeMessage when it is non-empty, in
     * the same order setPlaylistMode uses for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String modeMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences sharedPref = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor preferenceEditor = sharedPref.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString("REPEAT_MODE", newMode.name());
                preferenceEditor.commit();
            }
        }

        if ((modeMessage != null) && (modeMessage.length() > 0)) {
            showToast(modeMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. Back
     * presses and outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Looked up lazily and cached. After updatePlayPauseButtons exactly one of the two is visible,
     * provided both exist in the layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A playing state is shown only when the service holds this activity's playlist. While another
     * playlist plays, the play button stays visible so a tap can switch the service over.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && !(isPlayingPlaylist())) {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, meaning a metadata lookup is still
     * worth trying. A null URI or the last URI that failed gives false.
     */
    private boolean hasNewHtml(String uri) {

        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * First step of the set-as-sound chain when the app cannot yet write system settings. After
     * the user confirms, it opens the system write-settings screen for this package with request
     * code 50. onActivityResult then checks access again and continues with
     * requestStoragePermissionThenSet, using the stored code and index.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {

        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    // The M-level annotation fits because this dialog is reached only when
                    // canWriteSettings returned false, which can happen only on M or later.
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri
                                        .parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                // Request code 50 is the value onActivityResult matches to resume
                                // the chain.
                                startActivityForResult(permissionIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast reused for every mode message, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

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
     * A primaryColor of -1 means no explicit color. themeColor then comes from the toolbar theme's
     * primary color, and keeps its earlier value when no toolbar theme resolves. accentColor
     * starts as themeColor and becomes the theme's secondary color whenever a toolbar theme
     * exists. Every control found in the layout is then tinted, and missing views are skipped.
     * onCreate passes -1, and onToolbarSwatchReady passes the swatch's foreground.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = primaryColor;
        }

        // Set before the theme lookup so accentColor equals themeColor when the toolbar theme
        // attribute does not resolve.
        accentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        final ImageView ico_play = (ImageView) findViewById(R.id.play);
        if (ico_play != null) {
            ico_play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView io_pause = (ImageView) findViewById(R.id.pause);
        if (io_pause != null) {
            io_pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text_track = (TextView) findViewById(R.id.track_title);
        if (text_track != null) {
            text_track.setTextColor(themeColor);
        }

        TextView position = (TextView) findViewById(R.id.time_current);
        if (position != null) {
            position.setTextColor(themeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(themeColor);
        }
    }

    /**
     * Final step of the set-as-sound chain. It checks, in order, that external storage is mounted,
     * a playlist exists, the index is valid, the item is not a live stream and, for ringtones, the
     * device has telephony. The first failed check shows a long toast. Otherwise the item, the
     * playlist folder and the RingtoneManager type are handed to SetRingtoneService, whose
     * RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {

        String sdState = Environment.getExternalStorageState();
        if (sdState != null && sdState.equals(Environment.MEDIA_MOUNTED)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An index out of range leaves audioItem null, which reaches the
                // could-not-get-item toast instead of throwing.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily so calls before the layout is ready do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Set in onCreate. Several handlers call getAdapter on it without a null check, so onCreate
     * must run before any of them.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Makes index current in the local playlist, hands the whole playlist to the service and sends
     * a play intent carrying that index. It returns without playing when the adapter has no item
     * at index or no service reference exists yet, though the local current index has already
     * moved. trackTitleView is dropped so the next setTrackTitle looks the view up again. If the
     * connection is down while a reference remains, as after onServiceDisconnected, the same
     * intent is used to bind again.
     */
    private void playTrack(final int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        // Start index 0 and autoplay off are reset before each start, as every other call site
        // that hands the service a playlist does.
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);

        startService(intent);
        trackTitleView = null;

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * The activity's own playlist. onServiceConnected and the playlist receiver may replace it
     * with the service's object or the manager's, so compare by isSameAs, not by reference.
     */
    private Playlist playlist;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called, so onStart does not bind twice while a connection is
     * pending. Together with serviceBound it decides whether onStop unbinds.
     */
    private boolean serviceBindRequested = false;

    private CacheLoader playlistLoader;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Before connecting
     * it is also null, so most uses check it first.
     */
    private AudioService audioService;

    /**
     * Set while the cache service is connected. When it is null, the download and delete menu
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each flag gates both a context-menu entry in onCreateTrackContextMenu and its action in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item shows in the toolbar or is removed.
     */
    private boolean showShareAction = true;

    private TextView totalTimeView;

    /**
     * Elapsed-time label. The blinker toggles its visibility, and every place that stops the
     * blinker sets it visible again.
     */
    private TextView elapsedTimeView;

    /**
     * Cached title view. onStop and playTrack set it to null, which also lets updateSeekBar know
     * the title should be refilled from the service.
     */
    private TextView trackTitleView;

    /**
     * Cached seek bar. onStop sets it to null, and updateSeekBar always looks it up afresh.
     */
    private SeekBar seekBar;

    private boolean blinkOn = false;

    /**
     * Each run flips the elapsed-time label between visible and invisible, producing the paused
     * blink. blinkOn decides which way the next flip goes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (elapsedTimeView != null) {
                if (blinkOn) {
                    elapsedTimeView.setVisibility(View.VISIBLE);
                } else {
                    elapsedTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted by the
     * lookup callbacks run their UI work there.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the bar and elapsed label and reposts itself one second later through the seek bar
     * while the service reports playing, so it stops on its own once playback ends or pauses. A
     * position of -1 is given to the bar as is but shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ids of the two managed dialogs: GET_TRACKINFO is the progress dialog during a lookup and
     * TRACKINFO shows the result.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GET_TRACKINFO = 3;

    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and stays
     * null when no refresh action is needed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to expand the refresh action that arrived before the menu existed;
     * onCreateOptionsMenu replays it. It is saved across recreation.
     */
    private boolean refreshPending;

    /**
     * Whether the menu keeps the refresh item. onCreate sets it true for expandable playlists and
     * restores it from the saved bundle.
     */
    private boolean refreshActionNeeded;

    /**
     * True when the track arrays describe a playlist that the PlaylistManager must expand. It
     * decides between loading and building in onCreate, whether onStop saves, and whether
     * onRestart refreshes ads.
     */
    private boolean playlistExpandable;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Display rotation at creation; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * On connect it adopts the service's playlist object when it is the same as the local one, so
     * the list reflects the service's state. When the service has no playlist or an empty one, the
     * local one is handed over instead. A different non-empty service playlist is left alone. It
     * then runs the one-time start of track 0 on fresh creation and syncs both indicators with the
     * stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that was already paused before binding sends no Paused broadcast, so the
            // blink is started here.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist incoming = audioService.getPlaylist();
                if (incoming != null && incoming.size() != 0) {
                    if (playlist.isSameAs(incoming)) {
                        playlist = incoming;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(incoming);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-start of the first track happens on fresh creation only. Whichever of this
                // callback and refreshList sees the flag first clears it, so track 0 is started at
                // most once. A service playing or paused on this same playlist is left alone.
                if (initialLoadPending) {
                    // Here a service playing another playlist counts as not the same and is
                    // switched to track 0. refreshList, in contrast, leaves a playing service
                    // alone.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    initialLoadPending = false;
                }
            }

            // The indicators follow the stored preference modes, which loadShuffleMode and
            // loadRepeatMode read before any playlist or service value.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared. audioService keeps its last reference until onDestroy,
            // which is why playTrack can rebind through it.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at this activity's own cache file. On disconnect
     * every cache reference is dropped, so menu actions fall back to intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio305655_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            cacheServiceBound = false;
            playlistLoader = null;
            cacheService = null;
        }
    };

    /**
     * Looks the label up lazily, so calls before the layout is ready, or after onStop, do nothing
     * or refind it.
     */
    private void setElapsedTime(String time) {
        if (elapsedTimeView == null) {
            elapsedTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedTimeView != null) {
            elapsedTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event", built by lowercasing the activity type label.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
     * IllegalArgumentException; callers in this class only pass the ringtone, notification and
     * alarm constants.
     */
    private String getSoundTypeName(int type) {

        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Registered and unregistered together with the other receivers in onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * statusText is recorded even when no title view exists, so onSaveInstanceState still saves
     * the latest text.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles results of the load, expand and save requests sent to Audio305655_PlaylistManager.
     * LOADED and EXPANDED both take the manager's current playlist, apply the stored modes, pass
     * it through setNewPlaylist and refresh the list. LOADED also saves it and restores the seek
     * bar and blink, and EXPANDED ends the refresh animation. NOT_LOADED falls back to expanding
     * from resources, and an ERROR_EXPANDING status ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only when it is bound and either has no
                // playlist or already holds one the same as the local playlist, so a playlist
                // started from another screen is not replaced.
                boolean updateListenerForThis = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateListenerForThis = false;
                }

                // Stored modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio305655_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setNewPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the loaded playlist back to the manager's file with the current modes
                    // applied.
                    savePlaylist();
                    if (updateListenerForThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Rebinds the seek bar now that the local playlist may match the service's
                    // again, so progress and buttons show the running track.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a saved playlist, the playlist is rebuilt from
                // the resource arrays.
                expandPlaylistManager();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as the LOADED branch: the service is updated only when bound and not
                // holding a different playlist.
                boolean updateListenerForThis = false;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateListenerForThis = false;
                } else {
                    updateListenerForThis = true;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio305655_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setNewPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (updateListenerForThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                // Runs even when the manager returned no playlist, so the refresh animation does
                // not stay on after an expansion.
                hideRefreshAction();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // valueOf throws for a status name that is not a PlaylistStatus constant, so
                    // the manager must send a valid name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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

    /**
     * Gives the service a newly loaded playlist while keeping the track the service is on. If the
     * service playlist does not match the activity's current one and is not the same as the new
     * one either, the method returns without touching the service. Otherwise the service's current
     * track is located in the new playlist and becomes its current index. The new playlist also
     * takes over the service's playback state. Nothing happens without a service or playlist.
     */
    private void setNewPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    return;
                }

                int servicePlaylistOffset = servicePlaylist.getCurrentIndex();
                // A service offset of -1, or one whose item no longer equals the service's current
                // item, is recomputed. It searches first by item with indexOf, then by URI. For
                // example, offset 3 holding another item falls back to indexOf, then indexOfUri,
                // and stays -1 when neither finds the track.
                if (servicePlaylistOffset == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistOffset), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        servicePlaylistOffset = playlist.indexOf(audioItem);
                        if (servicePlaylistOffset == -1) {
                            servicePlaylistOffset = playlist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        servicePlaylistOffset = -1;
                    }
                }

                // An invalid offset, including -1, leaves the new playlist's current index
                // unchanged.
                if (playlist.isValidIndex(servicePlaylistOffset)) {
                    playlist.setCurrentIndex(servicePlaylistOffset);
                }
            }
            playlist.playbackState = audioService.getState();
        }

        // Reached also when the service playlist matches, so the service always ends up holding
        // the new object.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }


    @Override
    public void onItemClick(int position) {

        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids carry the action and item ids carry the track index, which onContextItemSelected
     * reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info is
     * offered only for an existing item, and the ringtone entry only on a device with telephony.
     * An invalid index gets no menu entries at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Inflates the control bar, wires every control to onClick, sets up the list and restores
     * dialog and refresh state from the bundle, then obtains the playlist. If the PlaylistManager
     * is already loading, only the refresh flags are set and PlaylistManagerReceiver later
     * delivers the playlist. If the track arrays are expandable a LOAD request is sent; otherwise
     * the playlist is built here from resources. Finally it fixes the volume stream, starts ads,
     * records the rotation and tints the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305655_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout file instead of taking
			// a new one.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View contents = viewStub.inflate();

			// If inflation yields nothing, the stub is hidden so it takes no space.
			if (contents == null) {
				viewStub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when item contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleResId == -1) {
            // Resolved once; onContextItemSelected passes it back to ColorResolver when a share
            // label comes out empty.
            fallbackTitleResId = ColorResolver.resolve(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {

            // These keys must match those written in onSaveInstanceState; a missing boolean reads
            // as false.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still in progress or an open dialog both count as pending, which shortens
            // the playlist's allowed age below.
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;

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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Only a fresh creation may auto-start track 0; after recreation the bundle exists and
        // playback is left as the service has it.
        initialLoadPending = savedInstanceState == null;

        // While a load from an earlier instance is still running, no second request is sent; the
        // playlist arrives through PlaylistManagerReceiver.
        if (!Audio305655_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305655_track_types, R.array.Audio305655_track_files);
            if (playlistExpandable) {

                refreshActionNeeded = true;

                // a saved playlist younger than one day is reused unless track info is pending
                long playlistMaxAge = 0L;
                // On a plain start the age limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms. With
                // the info dialog open or a lookup pending, it is 0.
                if (!showingTrackInfo && !trackInfoPending) {
                    playlistMaxAge = DateUtils.DAY_IN_MILLIS;
                }

                Intent loadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.action.LOAD", null, this, Audio305655_PlaylistManager.class);
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305655_playlist.json");
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);
                startService(loadIntent);

            } else {

                // Non-expandable tracks are built within this call from the four resource arrays,
                // so refreshList can show them at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as expandPlaylistManager assigns, so both ways of building yield the
                // same playlist id.
                expander.playlistId = "Audio305655/playlist_788346_504518_305655";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio305655_track_files,
                        R.array.Audio305655_track_titles,
                        R.array.Audio305655_track_descriptions,
                        R.array.Audio305655_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();

            }
        } else {
            // After recreation these flags already came from the bundle, so they are recomputed
            // only on fresh creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305655_track_types, R.array.Audio305655_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // Restarts the refresh animation for an expansion that is still running.
            if (Audio305655_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passes -1 so colors come from the toolbar theme; onToolbarSwatchReady may retint later.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once. Later showDialog calls reuse it until removeDialog drops
     * it, while onPrepareDialog refills it every time it is shown. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;

        switch (id) {
            case DIALOG_GET_TRACKINFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancel acts only while a lookup task exists. cancel(true) may interrupt
                        // its worker, and clearing pendingTrackItem keeps a recreation from
                        // starting the lookup again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACKINFO);
                        }
                    }
                });

                ret = pd;
                break;
            }

            case DIALOG_TRACKINFO: {
                // Inflated without a parent because the dialog provides the container. The
                // reference is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                ret = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            default:
                ret = super.onCreateDialog(id);
                break;
        }

        return ret;
    }

    /**
     * For DIALOG_TRACKINFO it copies the trackInfo fields into the view, hiding each heading, line
     * and text group whose value is empty. For DIALOG_GET_TRACKINFO it starts the lookup for
     * pendingTrackItem: stream metadata for live streams, tag reading from the file for assets,
     * and a remote tag lookup otherwise. With no pending item it closes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACKINFO) {
            // The fields are only filled while showingTrackInfo is set, the same flag that is
            // saved and restored.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the track_has_no_title text rather than a blank
                        // line.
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the newly set text has been laid
                            // out and the content has its real height.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GET_TRACKINFO) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // A stream whose last lookup failed skips the network and goes straight to the
                // dialog with empty metadata.
                if (trackItem.type.isLiveStream()) {
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamTrackInfoTask shoutcastTask = new StreamTrackInfoTask(new RemoteTrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // onResult follows with empty metadata.
                                lastBadHtml = trackItem.uri;
                            }
                        });
                        // Kept so the progress dialog's cancel, or onDestroy, can stop it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { trackItem.uri });
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }

                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoListener tagsListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A failed lookup (null info) shows the item with empty tags.
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String year = info != null ? info.year : "";
                            // Cleared before posting, so a cancel that arrives after the result
                            // finds no task to stop.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACKINFO);
                                        // A non-empty tag title wins over the playlist title; an
                                        // empty or missing tag title keeps trackItem.title.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACKINFO);
                                    }
                                });
                            }
                        }
                    };

                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagsListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Joins the playlist folder and the item URI. Folder "audio" with uri
                            // "t1.mp3" gives "audio/t1.mp3", and a null or empty folder uses the
                            // URI alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is stored compressed.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The failure goes through the same listener with null
                                        // info, so the user still gets the dialog, with empty
                                        // tags.
                                        tagsListener.onTrackInfo(null);
                                    }
                                });
                            }
                        }

                    } else {
                        RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(tagsListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { trackItem.uri });
                    }
                }

            } else if (handler != null) {
                // Deferred through the handler, so the progress dialog is removed after this
                // prepare call has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACKINFO);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the service reference; unbinding already happened
        // in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * When the service holds this playlist, the transport buttons send service intents. Otherwise
     * previous and next only move the local current index and redraw the list, without playing.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF, both based on the stored modes. Unknown ids do nothing.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play always hands over the local playlist, so a tap also switches the service
                // away from any other playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int startIndex = 0;
                // Resumes at the local current index, or 0 when there is no playlist.
                startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }

        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                // isPlayingPlaylist already proved audioService non-null here.
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else {

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else {

                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so a tap from it turns shuffle off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
            	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            switch (loadRepeatMode()) {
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

    /**
     * The item id is the track index and the group id the action, as set in
     * onCreateTrackContextMenu; an id of -1 goes to the superclass. Groups 1 to 3 start the
     * set-as-sound chain, 4 shares, 6 fetches track info, and 11 to 19 drive caching and playback
     * for that track. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean retval = true;

        int idx = item.getItemId();
		if (idx != -1) {

			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Write-settings access comes first and the storage permission second; each
					// step carries the request code 1, 2 or 3 along to setAsSound.
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, idx);
					} else {
						requestWriteSettingsThenSet(1, idx);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, idx);
					} else {
						requestWriteSettingsThenSet(2, idx);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, idx);
					} else {
						requestWriteSettingsThenSet(3, idx);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null) {
							String shareListening = buildTrackLabel(audioItem);
							// An empty label falls back to listening_to wrapped around
							// ColorResolver's text for fallbackTitleResId.
							if (shareListening.length() == 0) {
								shareListening = getString(
										R.string.listening_to, ColorResolver.resolve(
												this, fallbackTitleResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									shareListening);

						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null) {
						if (audioItem.type.isLiveStream()) {
							pendingTrackItem = audioItem;
							// Opening the progress dialog triggers onPrepareDialog, which starts
							// the lookup for pendingTrackItem.
							showDialog(DIALOG_GET_TRACKINFO);

						} else {
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GET_TRACKINFO);
						}
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null) {
						// Only cacheable, non-live items are downloaded. The bound service is used
						// when present, otherwise AudioCacheService starts with a DOWNLOAD intent
						// whose AUTOPLAY extra is true.
						if (audioItem.isCacheable()) {
							if (!audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(audioItem.uri, false, true);
								} else {
									Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								getEventKey();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									// Same as group 11, but the intent variant sets AUTOPLAY to
									// false.
									cacheService.downloadItem(audioItem.uri, false, false);
								} else {
									Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
				// Groups 14 and 15 both play the chosen track.
				playTrack(idx);
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(idx);
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			case 16:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds; other rows are ignored.
					if (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(idx))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(idx))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					// For the current track the service seeks to 0 and the cached size resets to
					// 0. For any other track only the cached size resets, and only when the cache
					// service is bound. The list redraws when either happened.
					if ((playlist.isSameAs(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(idx))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(idx), 0);
						}
						updateList = true;

					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(idx), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null) {
						// Deletes through the bound service, or else starts AudioCacheService with
						// a DELETE intent for the URI.
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				retval = super.onContextItemSelected(item);
				break;
			}

		} else {

			retval = super.onContextItemSelected(item);
		}
        return retval;
    }

    private boolean initialLoadPending;


    /**
     * Below M, write-settings access comes with the install, so the method returns true. From M
     * on, Settings.System.canWrite decides.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {

        boolean hasWritePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWritePermission = Settings.System.canWrite(this);
        }
        return hasWritePermission;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present, so only a device that reports
        // PHONE_TYPE_NONE loses the ringtone option.
        boolean hasTelephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the return from the write-settings screen. The result code is not used;
        // canWriteSettings is checked afresh, and on success the stored request continues to the
        // storage step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestStoragePermissionThenSet(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 finish the stored set-as-sound request when the first grant result is granted;
     * an empty result array counts as denied. The pending state is cleared for every code,
     * including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expands the refresh item's action view. Before the menu exists the request is stored in
     * refreshPending so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also clears any request stored before the menu existed, so a hidden refresh is not replayed
     * later.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * The share item shows in the toolbar or is removed according to showShareAction. The refresh
     * item is kept only when refreshActionNeeded, and a refresh requested before the menu existed
     * is replayed. The result comes from AndromoActivity's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, it checks the submenu entries matching the stored shuffle and
     * repeat modes. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items that leave retval false, such as the shuffle entries, also reach the superclass.
        boolean retval = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                retval = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                retval = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text, followed by the URI of a cacheable
                // current item. Without a service track it builds a label for the local current
                // item. If both give nothing, the activity title is shared.
                String shareListeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareListeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (shareListeningTo.length() > 0) {
                                shareListeningTo += " ";
                            }
                            shareListeningTo += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareListeningTo = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareListeningTo.length() == 0) {
                    shareListeningTo = getString(R.string.listening_to, getString(R.string.Audio305655_activity_title));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareListeningTo);

                startActivity(shareIntent);
                retval = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so refreshList can scroll back to it when the
                // expanded playlist arrives.
                retval = true;

                savePlaybackState();

                expandPlaylistManager();
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            default:
                break;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the playlist, then scrolls to the
     * saved listIndex. On fresh creation, once playlist and service are both available, it may
     * start track 0: when the service is stopped, or paused on a different playlist. A service
     * playing another playlist is left playing. Whichever of this and onServiceConnected runs
     * first with both available clears initialLoadPending.
     */
    private void refreshList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio305655));

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to row 0 when savePlaybackState has never run.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (initialLoadPending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                initialLoadPending = false;
            }
        }
    }

    /**
     * Preferences decide, and a missing entry reads as OFF. The playlist, service and OFF
     * fallbacks apply only when getSharedPreferences returns null. valueOf throws for a stored
     * name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPref = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            String modeName = sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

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

    /**
     * Same scheme as loadRepeatMode: the preference decides, a missing entry reads as SEQUENTIAL,
     * and the fallbacks run only without a preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPref = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            String modeName = sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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

    /**
     * Stores the first fully visible row as listIndex, and with a playlist also its playback state
     * name and current index, in this activity's own preferences. commit writes synchronously.
     * Nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        int startPosition = 0;

        if (layoutManager != null) {

            startPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as row 0.
            if (startPosition == RecyclerView.NO_POSITION) {
                startPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", startPosition);
                    if (playlist != null) {

                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305655_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Saving the list position on every pause lets refreshList restore it after the activity
        // comes back.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The description's scroll offset is read from the
     * live view only while the dialog is open; otherwise no offset is written and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START action unless it is bound or a bind is pending, binds
     * the cache service, and registers the three receivers; onStop undoes each of these. The seek
     * bar is then refreshed from any service state already known.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // The default play mode is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);


        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startAudioService = new Intent(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this,
                    AudioService.class);

            startAudioService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

            bindService(startAudioService, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // bindService's return value becomes the bound flag, so a failed bind is tried again
            // on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep a receiver from being registered twice; onStop sets each back to
        // null after unregistering it.
        if (audioServiceReceiver == null) {
            IntentFilter statusFilter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            statusFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            statusFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            statusFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, statusFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }


        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless a save is already running, so two saves never
        // overlap from here.
        if (playlistExpandable && !Audio305655_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was merely requested too, so a connection still pending is released.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again after the restart when playback is paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (elapsedTimeView != null) {
            elapsedTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 keeps the control bar's current color. The foreground then retints
        // the controls, where -1 again means derive the colors from the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for AndromoActivity to install.
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache service's per-track records in line with the files and the player. A
     * completed entry whose file is gone, or any completed entry while caching is disabled, is
     * marked incomplete. Queued entries restart when auto-download is on. PLAYING or STREAMING
     * marks on tracks the service is not playing become STOPPED. The service's current track gets
     * PLAYING, STREAMING or PAUSED. The loop stops early on cancellation, and activity must be
     * assigned before execute, since doInBackground reads from it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio305655 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean refreshList = false;
            if ((activity.playlist != null) &&
                    (activity.cacheService != null)) {
                boolean resumingCaching = CachePreferences.isCacheEnabled();
                boolean resumingQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean onPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = null;
                    if (onPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        // With the service on another playlist, the empty item is compared in
                        // place of the service's current item.
                        audioItem = AudioItem.empty();
                    }

                    int tracksTotal = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < tracksTotal) && (!this.isCancelled());
                            ++trackIndex) {
                        AudioItem playlistItem = activity.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String playlistUri = playlistItem.uri;
                            boolean itemIsPlaying = playlistItem.isSameAs(audioItem);

                            if (activity.cacheService.containsItem(playlistUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(playlistUri);

                                if (cacheItem.complete) {
                                    // With caching disabled resumingCaching is false, so a
                                    // completed entry is marked incomplete even when its file
                                    // still exists.
                                    boolean fileIsAvailable = resumingCaching &&
                                            (activity.cacheService != null) &&
                                            (playlistUri != null) &&
                                            (playlistUri.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(playlistUri)).exists());
                                    if (!fileIsAvailable) {
                                        activity.cacheService.setItemComplete(playlistUri, false);

                                        refreshList = true;
                                    }
                                }

                                CacheItem.CacheState trackStatus = cacheItem.state;
                                // Only cacheable, non-live queued items restart, and only while
                                // auto-download is enabled.
                                if (resumingQueued && trackStatus == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            activity.cacheService.downloadItem(playlistItem.uri, false, false);
                                        }
                                    }

                                } else if (trackStatus == CacheItem.CacheState.PLAYING ||
                                        trackStatus == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark stays only on the track the
                                    // service is playing from this same playlist.
                                    if (!onPlaylist || !itemIsPlaying) {
                                        activity.cacheService.setItemStatus(playlistUri, CacheItem.CacheState.STOPPED);

                                        refreshList = true;
                                    }
                                }
                            }

                            // The playing track is re-marked on every run, so refreshList is set
                            // even when the status did not change.
                            if (onPlaylist && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity
                                                .cacheService
                                                .setItemStatus(
                                                        playlistUri, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                playlistUri, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(playlistUri, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file check runs; no playback marks are
                    // changed.
                    int tracksTotal = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < tracksTotal) && (!this.isCancelled());
                            ++trackIndex) {
                        AudioItem playlistItem = activity.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String playlistUri = playlistItem.uri;
                            if (activity.cacheService.containsItem(playlistUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(playlistUri);

                                if (cacheItem.complete) {
                                    boolean fileIsAvailable = resumingCaching
                                            && (activity.cacheService != null)
                                            && (playlistUri != null)
                                            && (playlistUri.length() > 0)
                                            && (new File(activity.cacheService.getFilePath(playlistUri))
                                                    .exists());
                                    if (!fileIsAvailable) {
                                        activity.cacheService.setItemComplete(playlistUri, false);

                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(refreshList);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object exitValue) {
            Boolean updateList = (Boolean) exitValue;

            // A cancelled task never touches the list; the result is true when any cache record
            // changed.
            if (!this.isCancelled() && updateList) {
                if (activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Always looks the bar up again, since onStop clears it. For this activity's playlist it
     * enables the bar, sets max, position and both time labels from the service, starts
     * progressUpdater while playing, installs a listener that seeks on user drags and syncs the
     * play and pause buttons. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Fills the title from the service only when no title view is cached, as right
                    // after playTrack or a restart.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total time.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));

                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek. The progressUpdater and broadcast updates also
                        // call setProgress, which fires this callback with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setElapsedTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Runs after a track check, so a bar with no track still syncs the buttons to the
                // service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * True when the service is connected and holds a playlist that is the same as the local one.
     * It guards nearly every UI update driven by player broadcasts.
     */
    private boolean isPlayingPlaylist() {

        return ((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The intent carries only the file name. The playlist itself goes through the manager's static
     * setCurrentPlaylist slot, which is set before the service starts.
     */
    private void savePlaylist() 
    {
        Intent savePlaylistIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.action.SAVE", null, this, Audio305655_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305655_playlist.json");
        Audio305655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Seeds the manager with a playlist built without tracks, carrying the id, source, modes and
     * owner. It then asks the manager to fill it from the four track resource arrays and save the
     * result to the same JSON file that LOAD reads. The answer comes back as PLAYLIST_EXPANDED or
     * ERROR, and either ends the refresh animation started at the end of this method.
     */
    private void expandPlaylistManager()
    {
        final Intent expandPlaylistIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio305655_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio305655/playlist_788346_504518_305655";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio305655_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305655_track_files);
        expandPlaylistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305655_track_titles);
        expandPlaylistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305655_track_descriptions);
        expandPlaylistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305655_track_types);
        expandPlaylistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305655_playlist.json");
        expandPlaylistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        showRefreshAction();
    }

}
