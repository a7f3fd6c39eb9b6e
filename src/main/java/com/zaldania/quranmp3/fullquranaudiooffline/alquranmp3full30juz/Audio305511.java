/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and starts, pauses and steps playback by sending action Intents to a bound
 * AudioService. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio305511_PlaylistManager, which hands
 * the result back through its static current-playlist slot and a broadcast. onStart binds the
 * player and cache services and registers three receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so service callbacks only arrive between those two calls. Shuffle and
 * repeat choices persist in SharedPreferences and are copied into both the local and the service
 * playlist. Context menu entries set a track as ringtone, notification or alarm sound after the
 * needed grants, share text about a track, and open a track info dialog filled by background
 * lookup tasks.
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
import android.view.ViewGroup;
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so every button press and every list row gesture comes back into
 * methods of this activity.
 */
public class Audio305511 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * The layout manager's first completely visible position is what saveListPosition stores and
     * what refreshList scrolls back to, so list position survives leaving and reopening the
     * screen.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle. It is saved under StatusText across recreation, and the
     * Stopped and now-playing branches of AudioServiceReceiver compare it with the no_track string
     * to decide whether the title should be blanked.
     */
    private String statusText;
    /**
     * Non-null only while the options menu holds a refresh action; showRefreshIcon falls back to
     * setting startProgressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu reads it and starts the progress once the item is there, and
     * hideRefreshIcon clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; when false, onCreateOptionsMenu removes the refresh item
     * altogether.
     */
    private boolean needRefreshAction;

    /**
     * Content and state of the track info dialog. onSaveInstanceState writes these fields and
     * onCreate reads them back, so onPrepareDialog can refill the dialog after a rotation without
     * repeating the lookup. An empty string hides the matching dialog section.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Uri of the last live stream whose metadata lookup returned null or empty metadata.
     * isNewFailedUrl compares against it, so asking again for the same stream shows the title-only
     * dialog without starting another network lookup.
     */
    volatile String lastFailedUrl;

    private static boolean initialized = true;
    private static ParentChecker themeHelper = new ParentChecker();
    /**
     * The list this screen shows. It is replaced whenever the playlist manager broadcasts a loaded
     * or expanded list, and onServiceConnected swaps it for the service's own instance when both
     * describe the same list, after which both sides share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceStarting is set whenever a bind is issued and is cleared only in onStop, so onStop
     * unbinds even when the connection never completed or was later lost; onStart skips binding
     * while either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the started state.
     */
    private CacheStateTask cacheStateTask;

    private int toolbarColor;
    /**
     * Both start as the same translucent white. applyColorTheme overwrites them: activeColor tints
     * play, pause, previous, next and the time texts, inactiveColor tints shuffle and repeat when
     * they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True only when the activity was created without saved state. Whichever of refreshList or
     * onServiceConnected first sees both a playlist and a service may cue track 0 and clears the
     * flag, so the automatic start happens at most once per fresh creation.
     */
    private boolean initialLoad;
    /**
     * Whether the track arrays need the playlist manager service. It decides whether onStop saves
     * the playlist through the manager and whether onRestart refreshes ads, and it is kept across
     * rotation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Feature switches read by onCreateTrackContextMenu and onContextItemSelected; an entry is
     * offered and acted on only while its flag is true, and the ringtone entry also needs
     * hasPhoneService.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every progressBlinker tick, so while paused the current time alternates between
     * visible and invisible once per tick.
     */
    private boolean blinkVisible = false;

    /**
     * Built during activity construction on the main thread, so posting to it moves track info
     * callbacks from background tasks back onto the UI thread before any dialog or view is
     * touched.
     */
    private final Handler handler = new Handler();
    /**
     * lastRotationValue holds the display rotation read in onCreate; lastRotation turns true when
     * the instance is retained across a configuration change and back to false in onPause.
     */
    private int lastRotationValue = -1;
    private boolean lastRotation;

    /**
     * Resolved once in onCreate through ColorResolver.resolve and passed back into it when a
     * shared track yields empty text; -1 marks it as not yet resolved.
     */
    int fallbackTextIndex = -1;

    /**
     * Track whose info is being fetched; non-null while the progress dialog is up. It is parcelled
     * in onSaveInstanceState, so a lookup cut off by recreation is started again when
     * onPrepareDialog runs for the restored dialog.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup, kept so cancelling the progress dialog or destroying the activity can
     * cancel it; every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Each tick flips the current time view, so only the start and stop calls decide whether
     * blinking happens. stopBlinking also forces the view visible, because the timer might stop
     * right after a tick that hid it.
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
     * Polls the service once a second while it plays and reposts itself on the seek bar. As soon
     * as the service is no longer playing it does not repost, which ends the loop; updateSeekBar
     * is what starts it again.
     */
    private Runnable positionUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service knows none; the label then shows 0:00
                    // instead of formatting the negative value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost is tied to the seek bar, so a seek bar cleared in onStop stops
                    // further polling.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Refreshed in onStart from PodcastPreferences' default play mode.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Looks the view up lazily because the controls only exist after the ViewStub is inflated in
     * setupToolbarAndAppBar; when the view is still missing the call does nothing.
     */
    private void setCurrentTimeText(final String timeText) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Shows pause only when the service is playing and its playlist is this screen's; if the
     * service plays another list, play stays visible here. With both buttons present, exactly one
     * of them is visible after the call.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {

        boolean isForThis = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isForThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isForThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds share text for one track, always wrapped in the listening_to format. Example: title
     * A, artist B, no album, year Y, and an item whose hasUrl is true with uri u gives A (B, Y) u.
     * An untitled item uses only its uri, and a null item passes an empty string to the format.
     */
    private String buildNowPlayingText(final AudioItem item) {

        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis group opens only when at least one of artist, album and year is
                // non-empty, and the parts inside are joined with a comma and space in artist,
                // album, year order.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The uri is appended after a space only for items whose hasUrl reports true.
                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // An untitled item falls back to its uri whether or not hasUrl holds; with neither
                // title nor uri the formatted text wraps an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The format string receives the assembled text as its single argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the receiver's
     * no_track checks still see the latest title.
     */
    private void setTrackTitle(final String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the repeat icon, then stores
     * the mode name under REPEAT_MODE in the preferences file that getRepeatMode reads, so the
     * choice survives restarts. A null or empty message suppresses the toast, which is how the
     * options menu callers avoid one.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences pref = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                String value = mode.name();
                editor.putString(key, value);
                // commit writes synchronously, so a getRepeatMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local list whenever SHUFFLE is chosen and also sets the mode on the service's
     * list. Choosing SEQUENTIAL only changes the mode field; the current order is left as it is.
     * The mode is then drawn and persisted under PLAYLIST_MODE like the repeat mode.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist tempPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no local list or hasSameOrder
                // reports it differs from the freshly shuffled local one; when onServiceConnected
                // made both the same object, this keeps it from being shuffled a second time.
                if (playlist == null || !tempPlaylist.hasSameOrder(playlist)) {
                    tempPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences pref = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                String value = mode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * trackIndex is the track position chosen in the context menu, passed on to setSoundAsType.
     * Both values are stored first so the permission result or the
     * rationale dialog can finish the job. -1 in both means nothing pending.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the work is deferred: either the rationale dialog asks first
        // or the system prompt opens at once, and onRequestPermissionsResult finishes with the
        // stored pending values.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field rather than the parameter, so the request
                                // code stored by the latest call decides which permission result
                                // comes back.
                                ActivityCompat.requestPermissions(Audio305511.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, and any button other than the positive one, clears
                                // the pending pair so a later permission result cannot act on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted, so the sound is set now; an unknown request code
            // falls through the switch and does nothing.
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_FOR_RINGTONE:
                    setSoundAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND:
                    setSoundAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_FOR_ALARM:
                    setSoundAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No permission callback will follow on this path, so the pending pair is cleared here
            // instead.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which switches on the button it receives; dismissing with
     * back or an outside tap goes to cancelListener instead of the click listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Before API 23 write settings access comes with the install-time grant, so true is returned;
     * from API 23 Settings.System.canWrite is asked each time.
     */
    private boolean canWriteSettings() {

        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * After the user agrees, opens the system screen for this package's write settings access.
     * onActivityResult then checks canWriteSettings again and resumes with setSoundWithPermission,
     * which may still ask for storage permission, so setting one sound can take two separate
     * grants in sequence.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, final int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri limits the settings screen to this app's own switch.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(final DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Reuses one Toast, so quick successive mode changes replace the shown text instead of queuing
     * several toasts.
     */
    private void showToast(final String message) {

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

    private Toast toast = null;

    /**
     * Shuffle only tints the button and keeps whatever drawable is set; the other modes also reset
     * the drawable before tinting with inactiveColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, which is why OFF and ALL_TRACKS reset the plain
     * drawable every time. In ALL_TRACKS the second setColorFilter call replaces the first, so
     * activeColor is the tint that shows.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One pending pair is shared by the storage and write-settings flows, so only one sound
     * request can wait at a time and a new request overwrites an older one.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Used as runtime permission request codes and matched again in setSoundWithPermission and
     * onRequestPermissionsResult to pick the RingtoneManager type.
     */
    private static final int MY_PERMISSIONS_REQUEST_FOR_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_FOR_ALARM = 3;
    /**
     * Request code for the write settings screen, recognised in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for managed dialogs: showDialog builds each one through onCreateDialog only the first
     * time and calls onPrepareDialog on every show, which is where content is filled; removeDialog
     * throws the cached instance away.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A hue of -1 means the toolbar theme's primary color; any other value is used directly as
     * activeColor. inactiveColor starts equal to activeColor and is replaced by the theme's
     * secondary color only when the toolbar_theme attribute resolves to a nonzero resource. Called
     * with -1 from onCreate and with the toolbar foreground from onToolbarSwatchReady.
     */
    private void applyColorTheme(final int hue) {

        // When hue is -1 and the theme resolves to 0, activeColor keeps its previous value.
        if (hue == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = hue;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // Each view is looked up and tinted only if present, so calling this before the controls
        // are inflated is harmless.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get inactiveColor here whatever their mode; updateShuffleIcon and
        // updateRepeatIcon later repaint them from the actual mode.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has phone service; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type, and reports back by broadcast to SetRingtoneReceiver.
     */
    private void setSoundAsType(final int trackIndex, final int soundType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        String unableToSetLiveStream = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, unableToSetLiveStream, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is passed as well, since asset items are stored relative to
                        // it.
                        Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                        setRingtoneService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneService);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String unableToSetNoExternalStorage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, unableToSetNoExternalStorage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings for error toasts; any other
     * value throws IllegalArgumentException, and every caller in this class passes one of those
     * three.
     */
    private String getSoundTypeName(final int soundType) {

        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * Marks the index current locally, then hands the whole playlist to the service and sends a
     * play Intent carrying the index. Nothing is sent while the service reference is null, or when
     * the adapter cannot resolve the index; the local setCurrentIndex has still happened in those
     * cases.
     */
    private void playTrackAt(final int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Assumes onCreate has already set recyclerView; the adapter exists once refreshList has
        // run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // startIndex 0 and autoplay off mean the explicit TRACK_INDEX extra decides what
                // plays.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached view makes updateSeekBar fetch the now playing text for the
                // new track.
                trackTitleView = null;
                // Without a live connection a new bind is issued and onServiceConnected updates
                // the seek bar; otherwise it is updated right away.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True for any non-null url that differs from lastFailedUrl; a null url always gives false.
     * Example: lastFailedUrl a and url a gives false, so the stream lookup is skipped.
     */
    private boolean isNewFailedUrl(final String url) {

        boolean isNewFailedUrl = false;
        if (url != null && !url.equals(lastFailedUrl)) {
            isNewFailedUrl = true;
        }

        return isNewFailedUrl;
    }

    /**
     * Fills the fields that onPrepareDialog reads. info is compared by reference with
     * TrackMetadata.empty(). Example: title "Radio" and song "Song" give "Radio", two line
     * separators, then "Song". Artist, album and year are blanked so their dialog sections are
     * hidden.
     */
    private void fillStreamInfo(final AudioItem item, final TrackMetadata info) {

        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines joined by the platform separator: online for any nonzero status,
            // otherwise offline; current and unique listeners; peak; maximum; bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            // With no metadata the shoutcast section becomes empty and is therefore hidden.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from a stream lookup's listener, possibly off the main thread. The task fields are
     * cleared immediately and the dialog work is posted to handler.
     */
    void showStreamInfo(final AudioItem item, final TrackMetadata info) {

        // Clearing gettingTrackInfo before the post keeps a save during the delay from
        // reparcelling an already finished lookup.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Null or empty metadata records the uri as failed, so the next request for
                    // that stream goes straight to the title-only dialog.
                    if ((info == null || info == TrackMetadata.empty()) && isNewFailedUrl(item.uri)) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Needs the bound cache service to map the uri to a file path; false when the service is
     * unbound or the uri is null or empty.
     */
    private boolean cachedFileExists(final String uri) {

        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Gives the service newPlaylist while keeping its place in it. If the service's list no longer
     * matches the local one but isSameAs the new one, the service's current index is carried over,
     * and the service's playback state is copied into newPlaylist. When the service holds an
     * unrelated list the method returns before setPlaylist, so that playback is left alone.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // An unrelated list returns here, skipping the setPlaylist call below.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The index is searched again when it is -1 or no longer points at the item
                    // the service is on. Example: the service's index is 4 but its current item
                    // sits at 7 in the new list; areSame fails, indexOf finds 7 and 7 becomes
                    // newPlaylist's current index.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem itemToStart = audioService.getCurrentItem();
                        if (itemToStart != null) {
                            serviceIndex = newPlaylist.indexOf(itemToStart);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(itemToStart.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An item found neither by identity nor by uri leaves -1, and newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copied so rows drawn from newPlaylist reflect whether the service is playing,
                // paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no list or a list related to this one; the service then
            // works on newPlaylist from the start.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise stops the timer and forces
     * the time visible, because the last tick may have hidden it.
     */
    private void stopBlinking() {

        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback pauses so the frozen time flashes.
     */
    private void startBlinking() {

        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Fetches the seek bar again on every call and enables it only while the service plays this
     * screen's list. It then sets the maximum to the duration, fills both time labels, schedules
     * positionUpdater if playing, installs a fresh change listener and syncs the play and pause
     * buttons. For another list or no service the bar is just disabled.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after onStop or playTrackAt, which is the signal to
                    // fetch the now playing text again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second polling loop; positionUpdater stops reposting on
                    // its own once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one each call, so only the latest one is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {

                        // Only user drags seek; the setProgress calls from positionUpdater also
                        // reach this callback with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                // Run here because this branch knows the service is on this list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Routes control buttons by view id. Play sends the local playlist and its current index to
     * the service, while pause and stop only send actions. Previous and next step the service when
     * it plays this list; otherwise they only move the local current index and redraw rows, so no
     * audio starts. Shuffle toggles between two modes and repeat cycles through three, each with a
     * toast.
     */
    @Override
    public void onClick(final View view) {

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Track 0 is used when there is no local playlist; with one, its current index
                    // is sent as is.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    final String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    final String eventName = Audio305511.getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Stepping through the service is only done for its own list; otherwise another
                // screen's playback would move.
                if (isPlayingPlaylist()) {
                    final String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the stored mode, not the playlist field, so the toggle follows what
                // getShuffleMode reports.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * Inflates the music controls into their ViewStub before any button is looked up, since those
     * views only exist after inflation, then registers this activity as the click listener for
     * each button found. A ViewStub removes itself when inflated, so on a later call findViewById
     * returns null and inflation is skipped.
     */
    private void setupToolbarAndAppBar() {

        setToolbarTitle(R.string.Audio305511_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout, which
            // onToolbarSwatchReady looks up as music_controls.
            stub.setInflatedId(ViewGroup.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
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
    }

    /**
     * Stores the first fully visible row, and with a playlist its playback state name and current
     * index, in this activity's private preferences. Called from onPause and before a refresh;
     * refreshList reads listIndex back. Nothing is written while layoutManager is null.
     */
    private void saveListPosition() {

        int listIndex;
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as row 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Central check for whether service events and control presses concern this screen; false
     * whenever the service or the playlist is missing.
     */
    private boolean isPlayingPlaylist() {

        boolean isPlayingPlaylist = false;
        if (audioService != null && playlist != null) {
            isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }

        return isPlayingPlaylist;
    }

    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a device that reports
     * PHONE_TYPE_NONE is treated as without one. This gates both the ringtone menu entry and the
     * ringtone branch of setSoundAsType.
     */
    private boolean hasPhoneService() {

        boolean hasPhoneService = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = true;
            }
        } else {
            hasPhoneService = true;
        }

        return hasPhoneService;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered and replayed from onCreateOptionsMenu.
     */
    private void showRefreshIcon() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a menu built later does not start the progress again.
     */
    private void hideRefreshIcon() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Negative positions, as an adapter may report for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {

        if (position >= 0) {
            playTrackAt(position);
            final String eventName = Audio305511.getEventName();
            final String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids carry the action and item ids carry the track position, which is how
     * onContextItemSelected recovers both. Nothing is added for an invalid position. The track
     * info entry needs a non-null item, while sound and share entries only need a valid position
     * and their feature flag.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {

        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track position is passed as the item id.
                menu.add(MENU_GET_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is also hidden on devices without phone service, matching the refusal in
            // setSoundAsType.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_SET_AS_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_SET_AS_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_SET_AS_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Switches on the group id and reads the track position from the item id; an item id of -1 or
     * an unknown group goes to the superclass. Sound entries check write settings access first and
     * storage permission only after that. Every handled case returns true, even when its checks
     * stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        boolean isContextMenuItemSelected = true;
        // The item id is the row position that onCreateTrackContextMenu stored.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem trackItem;
            switch (item.getGroupId()) {
                case MENU_GET_TRACK_INFO:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // gettingTrackInfo must be set before showDialog, because
                            // onPrepareDialog reads it to choose and start the lookup.
                            gettingTrackInfo = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write settings access comes first; without it the settings screen is
                        // opened and the storage step follows from onActivityResult.
                        if (canWriteSettings()) {
                            setSoundWithPermission(MY_PERMISSIONS_REQUEST_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_FOR_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_SET_AS_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MY_PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_SET_AS_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MY_PERMISSIONS_REQUEST_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_FOR_ALARM, position);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareEnabled) {
                        String text = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                text = buildNowPlayingText(shareItem);
                                // An empty text falls back to ColorResolver.resolve with the index
                                // resolved in onCreate, wrapped in the same listening_to format.
                                if (text.length() == 0) {
                                    String nowPlayingText = ColorResolver.resolve(this, fallbackTextIndex);
                                    text = getString(R.string.listening_to, nowPlayingText);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Downloads go through the bound cache service when it is connected; otherwise an
                // explicit DOWNLOAD Intent starts AudioCacheService, with the AUTOPLAY extra
                // matching the third argument given to downloadItem. Live streams and uncacheable
                // items are skipped.
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable()) {
                            if (!trackItem.type.isLiveStream()) {
                                // The application context is used for the fallback Intent, so it
                                // is not tied to this activity instance.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(trackItem.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
                                    serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                                final String eventName = Audio305511.getEventName();
                                final String activityTitle = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(trackItem.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
                                    serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no Intent fallback as there is
                // for downloading.
                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Play and resume both go through playTrackAt, which sends the whole playlist and
                // the chosen index again.
                case MENU_PLAY:
                case MENU_RESUME: {
                    playTrackAt(position);
                    final String eventName = Audio305511.getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                    break;
                }
                // Only acts when the service is playing this list and the chosen row is its
                // current track; for any other row nothing is sent.
                case MENU_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {

                            boolean doPause = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                doPause = true;
                            }
                            if (doPause) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null) {
                        if (playlist != null) {

                            boolean doStop = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                doStop = true;
                            }
                            if (doStop) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // For the current track of the playing list the service seeks to 0; in both
                // branches a bound cache service records size 0 for the item and rows are redrawn.
                // With no cache service and another row, nothing changes.
                case MENU_RESTART:
                    if (audioService != null) {
                        if (playlist != null) {

                            boolean doRestart = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                doRestart = true;
                            }
                            boolean listNeedsRefresh = false;
                            if (doRestart) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                                }
                                listNeedsRefresh = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                                    listNeedsRefresh = true;
                                }
                            }
                            if (listNeedsRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Uses the bound service when available, otherwise a DELETE Intent to
                // AudioCacheService.
                case MENU_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    isContextMenuItemSelected = super.onContextItemSelected(item);
                    break;
            }
        } else {
            isContextMenuItemSelected = super.onContextItemSelected(item);
        }

        return isContextMenuItemSelected;
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the saved
     * listIndex. On the first load with both playlist and service present, it cues track 0 when
     * the service is stopped, or paused on another list, and then clears initialLoad so this
     * happens once.
     */
    private void refreshList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305511));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                // Defaults to row 0 when nothing was saved yet.
                final int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (initialLoad && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // A service playing any list, or paused on this same list, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Preferences are the main source, defaulting to OFF when nothing was saved. An unrecognised
     * stored name makes valueOf throw rather than return null, so the fallbacks to playlist,
     * service and OFF only apply when the preferences object itself is null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            String repeatModeName = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored name must be one of the RepeatMode constants written by setRepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing was
     * saved.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            String shuffleModeName = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
     * Publishes a playlist built without calling addTracks, carrying id, source, current modes and
     * owner class, then starts the EXPAND service action with the resource array ids for files,
     * titles, descriptions and types. SAVE_AFTER_EXPANDING asks for the result to be written to
     * the json file that LOAD reads. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and both
     * hide the progress shown here.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305511_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio305511/playlist_788346_504518_305511";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The static slot is filled before startService so it is already set when the service
        // handles the Intent.
        Audio305511_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305511_track_files);
        serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305511_track_titles);
        serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305511_track_descriptions);
        serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305511_track_types);

        serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305511_playlist.json");
        serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshIcon();
    }

    /**
     * The playlist travels through the manager's static slot rather than the Intent, with only the
     * file name as an extra.
     */
    private void saveToService(final String serviceAction) {

        Intent serviceIntent = new Intent(serviceAction, null, this, Audio305511_PlaylistManager.class);
        serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305511_playlist.json");
        Audio305511_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void savePlaylistToService() {

        saveToService("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.action.SAVE");
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio305511_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onUserLeaveHint() {
    }

    /**
     * Resumes a sound request after the user returns from the write settings screen, but only when
     * access is now granted and a request is pending; resultCode is not consulted. Without access
     * the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Re-entering setSoundWithPermission may still lead to the storage permission
                // prompt.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters here: the controls stub is inflated before any view lookup, and saved dialog
     * state is restored before the playlist load path is chosen, because the load's maxAge depends
     * on it. Expandable playlists are requested from the manager asynchronously; others are built
     * synchronously from the four resource arrays and shown at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setupToolbarAndAppBar();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; the field starts at -1.
        if (fallbackTextIndex == -1) {
            fallbackTextIndex = ColorResolver.resolve(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup interrupted by recreation counts as pending track info even if the info
            // dialog itself was not showing.
            trackInfoPending = gettingTrackInfo != null ? true : showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Only a fresh creation may cue track 0 automatically; a recreated activity keeps whatever
        // the service is doing.
        initialLoad = savedInstanceState == null;

        // If the manager is still busy from an earlier instance no new LOAD is sent; its later
        // broadcast delivers the playlist, and the progress is shown again if it is expanding.
        if (!Audio305511_PlaylistManager.isLoading(this)) {
            // Decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305511_track_types, R.array.Audio305511_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist is reused for up to one day unless track info is being shown
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.action.LOAD", null, this, Audio305511_PlaylistManager.class);
                serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305511_playlist.json");
                serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305511/playlist_788346_504518_305511";
                // Non-expandable lists need no service round trip: all tracks come from the
                // resource arrays and refreshList runs at once.
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio305511_track_files, R.array.Audio305511_track_titles, R.array.Audio305511_track_descriptions, R.array.Audio305511_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state both flags would still be false here, so they are computed
                // again.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305511_track_types, R.array.Audio305511_track_files);
            }
            // Shows the progress again only while an expansion, rather than a plain load, is
            // running.
            if (Audio305511_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Stored once at creation.
            lastRotationValue = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme's primary color; onToolbarSwatchReady may recolor later.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs are created once and cached by id. The info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children. Closing it with OK or cancel
     * clears showingTrackInfo, so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the AlertDialog hosts it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so the next request builds a
                // fresh one; nothing happens when no task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Share is forced into the toolbar with its icon or removed entirely; the refresh item stays
     * only for expandable lists, and progress requested earlier is started now that the item
     * exists. The base class gets the inflater and menu with false.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // refreshMenuItem is captured here, which is what lets showRefreshIcon act directly from
        // now on.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any lookup and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        progressBlinker.stop();
        audioService = null;
    }

    /**
     * Handled cases return true. Shuffle items return false even after applying the mode, and
     * repeat items return false without a playlist, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                final String eventName = Audio305511.getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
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
                String text = "";
                // The service's now playing text is used unless it equals the no_track
                // placeholder, followed by the current item's uri when the item has one.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track the local current item is described instead.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to describe, the activity title is shared.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, getString(R.string.Audio305511_activity_title)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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

    @Override
    protected void onPause() {

        super.onPause();
        // Saved on every pause so the list position survives both rotation and leaving the screen.
        saveListPosition();
        lastRotation = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields, hiding heading, divider line and text together when a field is empty. For the
     * progress dialog it starts the lookup for gettingTrackInfo: live streams use
     * StreamTrackInfoTask unless their uri last failed, assets are read through an
     * AssetFileDescriptor, and anything else uses RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // After recreation the fields come from saved state, and showingTrackInfo decides
            // whether they are still wanted.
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
                // Each of the five sections below follows this same visible or gone pattern.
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
                        // Scrolling is posted so it runs after the new text is laid out, restoring
                        // the offset saved in onSaveInstanceState; it only runs when a description
                        // exists.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams are queried for stream metadata, other items for tag data.
                if (item.type.isLiveStream()) {
                    if (isNewFailedUrl(item.uri)) {
                        gettingTrackInfo = item;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new RemoteTrackListener(this, item));
                        trackInfoTask = task;
                        // StreamTrackInfoTask calls back through showStreamInfo, which moves the UI
                        // work onto the handler.
                        task.execute(new String[]{item.uri});
                    } else {
                        // A uri that already failed skips the network and shows the title-only
                        // dialog.
                        showStreamInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    // Runs on the thread the task calls back on; the field clears happen there,
                    // while all dialog work is posted to handler.
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {

                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // A failed lookup leaves only the item's own title.
                                        trackInfoTitle = info != null ? info.title : item.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened here on the calling thread and the descriptor is handed to
                    // the background task.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The path is folder/uri when the playlist has a non-empty folder,
                            // else the uri alone. Example: folder audio and uri a.mp3 open
                            // audio/a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exception) {
                            // An asset that cannot be opened still gets a dialog, showing only
                            // title and description through fillStreamInfo with empty metadata.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillStreamInfo(item, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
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
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so changes
     * made with the toolbar buttons show up in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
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
     * The track position comes from pendingTrackIndex, so this relies on setSoundWithPermission
     * having stored it. The pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FOR_RINGTONE:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes belong to the superclass; the pending pair is still cleared
                // below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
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
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that this instance is being retained for a configuration change; onPause resets
        // it.
        lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The scroll offset is read from the live dialog only
     * while it is showing, otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);
        // Parcelled only while a lookup is running, so a restored non-null value means the lookup
        // should start again.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        // The key must match the one read in onCreate.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
     * Binds the player with a START Intent, letting bindService create it, and leaves the rest to
     * onServiceConnected. The cache bind result is stored directly in cacheServiceBound. Receivers
     * are registered here and unregistered in onStop, so broadcasts only reach a started activity.
     */
    @Override
    protected void onStart() {

        super.onStart();
        // Read on every start so a changed preference applies the next time the screen is shown.
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags are cleared in onStop, so each start binds once.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // A failed bind leaves the flag false, so the bind is tried again on the next start.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A null receiver field means it is not registered; each receiver is created and
        // registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Works only if audioService still holds a reference from earlier, since only onDestroy
        // clears it; otherwise onServiceConnected calls it after binding.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then releases what
     * onStart acquired. Clearing trackTitleView and seekBar forces fresh lookups after the next
     * start, and hiding the refresh icon drops any deferred progress.
     */
    @Override
    protected void onStop() {

        super.onStop();
        // The save carries the current order, modes and index through the manager to the json
        // file.
        if (playlistExpandable && !Audio305511_PlaylistManager.isSaving(this)) {
            savePlaylistToService();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // serviceStarting also covers a bind that never connected or was lost, so the connection
        // is always released.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The cache reference is dropped with the binding, which turns cache-dependent menu
        // actions into their Intent fallbacks.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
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
        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the
     * foreground is passed on, and -1 there again means the toolbar theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

    /**
     * Group ids for context menu entries, matched in onContextItemSelected; each entry's item id
     * carries the track position instead.
     */
    private static final int MENU_SET_AS_RINGTONE = 1;
    private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_AS_ALARM_SOUND = 3;
    private final int MENU_SHARE = 4;
    private static final int MENU_GET_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_REMOVE_FROM_CACHE = 19;



    /**
     * Ignores every broadcast while the service plays another playlist, so playback started from
     * another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String intentAction = intent.getAction();
            boolean isForThisList = isPlayingPlaylist();
            if (isForThisList) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    // A missing or unknown STATE extra makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            boolean showMeTried = false;
                            // When stopped, a real track title is blanked, while a null title or
                            // the no_track placeholder is kept.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                showMeTried = true;
                            }
                            if (!showMeTried) {
                                setTrackTitle("");
                            }
                        }
                        break;
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        // Preparing already shows pause and resets time to 0:00, since playback is
                        // about to begin.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // Only moves the bar once it has been looked up; the label is updated with it.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped,
                    // non-empty text is blanked unless the current title is null or already the
                    // no_track placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(intentAction)) {

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives results from this activity's playlist manager; the action names are specific to
     * Audio305511, so no playlist identity check is made.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {

        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String intentAction = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // needResume is decided before playlist is replaced, comparing the service's list
                // with the old local one.
                boolean needResume = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        needResume = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist back through its static slot; a null slot leaves
                // everything as it was.
                Playlist tempPlaylist = Audio305511_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Stored preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is handed back to the manager with a SAVE action.
                    savePlaylistToService();
                    // A service that had no list, or the old one, is pointed at the new instance.
                    if (needResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Paused playback of this list restarts the time blinking after the reload.
                    updateSeekBar();
                    boolean showPause = false;
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            showPause = true;
                        }
                    }
                    if (showPause) {
                        startBlinking();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When the manager could not load a saved list, a full expansion from the resource
                // arrays follows.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

                // Handled like a load, except that no save is sent, because the expansion was
                // requested with SAVE_AFTER_EXPANDING.
                boolean needResume = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        needResume = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio305511_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the slot was empty.
                hideRefreshIcon();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String extra = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // An unknown STATUS name makes valueOf throw; only ERROR_EXPANDING hides the
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String intentAction = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(intentAction)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Walks the playlist in the background, matching each track's cache record against the files
     * on disk and the service's playback state, and returns whether anything changed so
     * onPostExecute redraws rows only then. Cancellation is checked between tracks.
     */
    final class CacheStateTask extends AsyncTask {

        Audio305511 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {

            boolean changed;
            // Without a playlist or a bound cache service there is nothing to compare, and false
            // is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageMounted = CachePreferences.isCacheEnabled();
                boolean online = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty(), and
                    // isCurrent compares each track against that.
                    AudioItem currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A download whose file has gone missing is no longer cached
                                if (cacheItem.complete && !(storageMounted && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                // With auto download on, queued tracks start downloading; PLAYING
                                // or STREAMING records for tracks other than the one the service
                                // is on are reset to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on gets STREAMING, PLAYING or PAUSED from
                            // the live state, and this counts as a change on every pass, so rows
                            // are redrawn whenever something plays or is paused.
                            if (isPlayingList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-existence check runs.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri) && activity.audioCacheService.getCacheItem(uri).complete && !(storageMounted && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {

            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, even if it found changes.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Once connected, adopts the service's playlist instance when it describes the same list, so
     * both sides work on one object; a service with no playlist or an empty one receives the local
     * list without autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {

            // The service is taken from the ServiceBinder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The playlist may not have arrived yet when the service connects; the manager
            // receiver syncs it later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Lists that differ are left alone here, so another screen's playback
                    // continues untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Handing over the local list makes later play Intents from this screen refer
                    // to it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // On a fresh create, playback is cued at track 0 exactly once. Clearing the flag
                // keeps refreshList from doing the same thing again.
                // As in refreshList, a service playing or paused on this same playlist is left alone.
                if (initialLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // audioService is kept, and serviceStarting stays set, so onStop still unbinds.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Right after connecting the service is switched to this activity's own cache file, so cache
     * queries from this screen refer to its tracks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Switching happens on every connect, since another screen may have switched the
            // shared service to its own file.
            audioCacheService.switchCache("Audio305511_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
            pendingPlaylistState = null;
        }
    };

    /**
     * Each field is non-null exactly while its receiver is registered; onStart and onStop use that
     * as the registration flag.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value, so a failed bind is retried on the next onStart.
     */
    private boolean cacheServiceBound;
    private CacheLoader pendingPlaylistState;
}
