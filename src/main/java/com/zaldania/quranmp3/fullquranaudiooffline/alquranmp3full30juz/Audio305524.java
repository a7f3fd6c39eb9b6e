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
 * Acts as its own click listener for every music control button and as the adapter's item-click
 * and context-menu listener; setupAdapter passes this instance for all three roles when it creates
 * the PlaylistAdapter.
 */
public class Audio305524 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean firstLaunch = true;

    /**
     * Checks whether the parent activity is reachable.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * The toolbar color applied to the music controls.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle. It is saved under "StatusText" so the title line survives
     * recreation, and the Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it against the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * The bound audio playback service.
     */
    private AudioService audioService;

    /**
     * This is used to load cache information about the playlist's tracks.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * This is the layout inflated for the track info dialog.
     */
    private View trackInfoView;

    /**
     * Each of the three receivers is registered in onStart only while its field is null, and
     * onStop unregisters it and nulls the field, so each is registered at most once per start/stop
     * cycle.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The item selected when the user clicks "Track info" from the context menu. This will be used when the
     * TrackInfoTask is started (when onPrepareDialog is called).
     */
    AudioItem trackInfoItem;

    /**
     * This stores the scroll position of the track info dialog for the onPrepareDialog method to use.
     */
    int trackInfoScrollY;

    /**
     * This stores the track title for the onPrepareDialog method to use.
     */
    String trackInfoTitle;

    /**
     * This stores the track album for the onPrepareDialog method to use.
     */
    String trackInfoAlbum;

    /**
     * This stores the track artist for the onPrepareDialog method to use.
     */
    String trackInfoArtist;

    /**
     * This stores the track publication year for the onPrepareDialog method to use.
     */
    String trackInfoYear;

    /**
     * This stores the shoutcast info for the onPrepareDialog method to use.
     */
    String trackInfoShoutcast;

    /**
     * This stores the track description for the onPrepareDialog method to use.
     */
    String trackInfoDescription;

    /**
     * This is the task for getting track info in the background; when it finishes or is cancelled, it should set
     * trackInfoTask to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The last stream URL for which no track info could be retrieved.
     */
    volatile String lastBadHtml;

    /**
     * Is true if the playlist resources can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * Is true if the first track should be started once the playlist and the service are ready.
     */
    private boolean needsRefresh;

    /**
     * Is true if we're saving the instance and not actually exiting the activity.
     */
    private boolean retainingInstance;

    /**
     * Converts a single audio item into a formatted string.
     *
     * @param item Item (maybe null) to convert.
     * @return Formatted string (never null).
     */
    private String getListeningToText(AudioItem item) {
        // Starts empty, so a null item, or one with neither a title nor a uri, still goes through
        // the listening_to format with an empty argument.
        String songInfo = "";

        if (item == null) {
            // no current item
        } else if (item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = !(artist == null || artist.length() == 0);
            boolean haveAlbum = !(album == null || album.length() == 0);
            boolean haveYear = !(year == null || year.length() == 0);

            // Parentheses appear only when at least one of artist, album or year is present, and
            // ", " goes only between parts that are present. For example, title "Song", no artist,
            // album "Live" and year "Y" give "Song (Live, Y)", and title "Song" with only artist
            // "A" gives "Song (A)".
            if (haveArtist || haveAlbum || haveYear) {
                songInfo = title + " (";

                if (haveArtist) {
                    songInfo += artist;

                    if (haveAlbum) {
                        songInfo += ", " + album;
                    }

                    if (haveYear) {
                        songInfo += ", " + year;
                    }
                } else if (haveAlbum) {
                    songInfo += album;

                    if (haveYear) {
                        songInfo += ", " + year;
                    }
                } else if (haveYear) {
                    songInfo += year;
                }

                songInfo += ")";
            } else {
                songInfo = title;
            }

            // For items that report a URL, the uri follows the title text after one space, so a
            // shared stream carries both its name and its address.
            if (item.hasUrl()) {
                if (songInfo.length() > 0) {
                    songInfo += " ";
                }

                songInfo += item.uri;
            }
        } else if (item.uri != null && item.uri.length() > 0) {
            songInfo = item.uri;
        }

        // The collected text fills the single placeholder of the listening_to resource string.
        return getString(R.string.listening_to, songInfo);
    }

    /**
     * Requests the external storage permission if needed, then sets the track as a sound.
     *
     * @param type Type of ringtone
     * @param index Index of the track to set
     */
    private void requestFileWritePermission(final int type, final int index) {
        // The type and index are stored first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads pendingIndex. The type also serves as the
        // request code (1 ringtone, 2 notification, 3 alarm), and that callback maps it back to a
        // RingtoneManager type.
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the request, the dialog runs first. Only its OK
            // button goes on to the system permission request, using pendingType as the request
            // code; cancel, the neutral button or dismissing the dialog clear both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305524.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation is needed here, so the request goes straight to the system, with
                // the type as request code so the matching case in onRequestPermissionsResult
                // picks the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // permission is already allowed, set the ringtone
            switch (type) {
                // Storage is already writable, so the context-menu type is translated here to the
                // RingtoneManager constant that setSound passes on to SetRingtoneService.
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The sound was handed off synchronously, so nothing is left pending.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * This is called by a task to inform the UI when track info is ready.
     *
     * @param item Item track info is for.
     * @param metadata Track metadata, or null if invalid.
     */
    void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
        // These are cleared at once rather than inside the posted runnable, so that
        // onSaveInstanceState no longer stores the item and the progress dialog's cancel listener
        // finds no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted through handler, which was created together with the
            // activity, so removeDialog and showDialog run on that thread whatever thread
            // delivered the callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Missing or empty metadata shows only the item's own title and an empty
                    // trackInfoShoutcast, which hides that section in onPrepareDialog. Otherwise
                    // the stream's current song is appended after a blank line: item title "Radio"
                    // and song "Tune" give "Radio", a line separator twice, then "Tune".
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status counts as online and zero as offline; the remaining
                        // lines fill the listener, peak, max and bitrate templates in that fixed
                        // order, one per line.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast = status + separator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Album, artist and year are always blanked on this path, so their sections
                    // stay hidden and only title, description and the stream status can show.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog because onPrepareDialog fills the
                    // track-info views only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A stream URL that produced no metadata is remembered, so asking again about
                    // the same stream skips the network lookup in onPrepareDialog and goes
                    // straight to the empty result.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isDifferentFromLastHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets the shuffle mode of the current playlist.
     *
     * @param mode Shuffle mode.
     * @param message Message to show as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is applied to two playlists that can be distinct objects: the one shown here
        // and the one the service plays.
        Playlist suggestedPlaylist = playlist;

        if (suggestedPlaylist != null) {
            suggestedPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                suggestedPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service playlist is shuffled when there is no local playlist, or when
            // hasSameOrder reports that its order differs from the local list's order after the
            // local shuffle above.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (suggestedPlaylist != null ? !servicePlaylist.hasSameOrder(suggestedPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by enum name under PLAYLIST_MODE in the named preferences file that
        // getShuffleMode reads back with valueOf; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the toggle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the shuffle mode indicator.
     *
     * @param mode Mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            // SEQUENTIAL and any other value restore the plain shuffle icon with the inactive
            // tint; SHUFFLE changes only the tint and keeps whatever drawable is already set.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat mode indicator.
     *
     * @param mode Mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            // ONE_TRACK is the only mode with the repeat-one icon. ONE_TRACK and ALL_TRACKS are
            // tinted with activeColor, while OFF and anything else get inactiveColor.
            switch (mode) {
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
     * Updates the repeat mode of the current playlist.
     *
     * @param mode Repeat mode.
     * @param message Message to show as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through its setter while the local playlist field is set
        // directly, so both agree even when they are different objects; the mode is then persisted
        // under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Shows a permission request dialog with the given message.
     *
     * @param message Message to show
     * @param positiveListener Listener for the dialog buttons
     * @param cancelListener Listener for cancel
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // One listener serves both buttons and tells them apart by the which argument, while back
        // presses and outside touches reach cancelListener instead.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Updates visibility for the play and pause buttons.
     *
     * @param playing True if playback is active.
     */
    private void updatePlayButtons(boolean playing) {
        // Play is hidden only when playback is active and the service holds this screen's
        // playlist, so playback started from another playlist leaves the play button showing here.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        // Both buttons are looked up lazily and cached, because this can run from a broadcast
        // before onCreate's lookups have found them.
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
     * Returns true if the stream URL is not the same as the last bad html page retrieved.
     *
     * @param streamUrl Stream URL.
     * @return True if the URL is new.
     */
    private boolean isDifferentFromLastHtml(String streamUrl) {
        // A null URL never counts as different, so onPrepareDialog sends a live stream without a
        // uri straight to the empty-metadata result. While lastBadHtml is still null, every
        // non-null URL counts as different.
        return (streamUrl != null && !streamUrl.equals(lastBadHtml));
    }

    /**
     * Returns true if the cached file for the given URL exists.
     *
     * @param url Track URL.
     * @return True if the cached file exists.
     */
    private boolean isCachedFilePresent(String url) {
        // False unless the cache service is bound and the URL is non-empty; the file location
        // comes from the cache service's own path mapping.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Shows a dialog telling the user that the app needs write settings permission.
     *
     * @param type Type of ringtone
     * @param index Index of the track to set
     */
    private void requestSettingsWritePermission(final int type, final int index) {
        // The pending values survive the trip to the system write-settings screen;
        // onActivityResult, matching REQUEST_WRITE_SETTINGS_PERMISSION, checks the permission
        // again and then continues to requestFileWritePermission with them.
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this application's package so the settings screen
                        // opens on its own entry.
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Shows a toast with the given text.
     *
     * @param text Text to show.
     */
    private void showToast(String text) {
        // A single Toast is created lazily and then reused with new text on each call; empty or
        // null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the active and inactive color values.
     *
     * @param color Active color value, or -1 to take it from the toolbar theme.
     */
    private void applyColors(int color) {
        // -1 means take the active color from the primary color of the toolbar theme. When that
        // theme attribute resolves to 0, activeColor keeps its previous value, which is the
        // field's initial value on first use.
        if (color == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            activeColor = color;
        }

        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary color derived from activeColor whenever the toolbar theme resolves.
        inactiveColor = activeColor;

        {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), activeColor);
            }
        }

        // Transport buttons and time labels take the active tint, while shuffle and repeat start
        // inactive until updateShuffleIndicator and updateRepeatIndicator retint them for the
        // saved modes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * The color to use for the active controls.
     */
    private int activeColor = -536870913;

    /**
     * The color to use for the inactive controls.
     */
    private int inactiveColor = -536870913;

    /**
     * True if we're bound to the audio service.
     */
    private boolean audioBound = false;

    /**
     * True if we're waiting for the audio service to finish binding.
     */
    private boolean bindRequested = false;

    /**
     * These feature switches gate both which context-menu entries are added and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * refreshAnimating records an animation request made before the options menu existed, so
     * onCreateOptionsMenu can start it; refreshEnabled decides whether the refresh menu item is
     * kept at all.
     */
    private boolean refreshAnimating;
    private boolean refreshEnabled;

    /**
     * Visibility toggle for the blinking current time display.
     */
    private boolean blinkVisible = false;

    /**
     * The list on screen. onServiceConnected may replace it with the service's own instance, and
     * PlaylistManagerReceiver with the manager's loaded or expanded one.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * -1 in both means no sound request is waiting; they are set by the permission helpers and
     * cleared once a request is fulfilled or abandoned.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private CacheLoader cacheLoader;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * The list-position keys live in the activity's own getPreferences file, while the two mode
     * keys live in the named preferences file shared by setShuffleMode, setRepeatMode and the
     * getters.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Managed dialog ids dispatched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    protected RecyclerView recyclerView;

    /**
     * Manages the layout for the list items.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar's refresh item.
     */
    private MenuItem refreshItem;

    /**
     * -1 means not yet resolved; onCreate fills it once from ColorResolver.
     */
    int defaultColor = -1;

    /**
     * True if we should be showing the track info dialog.
     */
    boolean showingTrackInfo;

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called when a list item's context menu should be prepared.
     *
     * @param menu Context menu.
     * @param trackIndex Item index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Group ids encode the action and item ids encode the track index; onContextItemSelected
        // reads both back. Group 6 (track info) is added only when the item exists, and the
        // ringtone entry only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem(trackIndex);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305524_activity_title);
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
        // Class names of the possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static ParentChecker with the "material"
        // argument.
        return Audio305524.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled here. The result code is not consulted;
        // the permission is re-checked directly, and if granted and a sound is pending, the
        // storage-permission step follows, otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestFileWritePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the whole playlist to the service and starts at the playlist's current
            // index, or 0 without a playlist; it does nothing until the service is bound.
            if (id == R.id.play) {
                // if audio service is running...
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }

                return;
            }

            if (id == R.id.pause) {
                // if audio service is running...
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                return;
            }

            if (id == R.id.stop) {
                // if audio service is running...
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return;
            }

            // While the service plays this playlist, previous is forwarded to it; otherwise only
            // the local cursor moves and the list is redrawn, without starting playback.
            if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

                return;
            }

            // Same split as previous: the service advances when it plays this playlist, otherwise
            // the local cursor moves with reason MANUAL.
            if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

                return;
            }

            // Toggles against the persisted mode rather than the playlist field, so it works
            // before any playlist has loaded.
            if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;
            }

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, reading the current
            // mode from preferences.
            if (id == R.id.indicator_repeat) {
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
                }

                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // get the index of the position in the list
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // get the group id
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // When system settings are already writable, this goes straight to the
                        // storage permission step; otherwise the write-settings screen comes
                        // first. The ringtone, notification and alarm branches share this two-step
                        // chain with types 1, 2 and 3.
                        if (canWriteSettings()) {
                            requestFileWritePermission(1, trackIndex);
                        } else {
                            requestSettingsWritePermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestFileWritePermission(2, trackIndex);
                        } else {
                            requestSettingsWritePermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestFileWritePermission(3, trackIndex);
                        } else {
                            requestSettingsWritePermission(3, trackIndex);
                        }
                    }
                    break;

                // Shares the getListeningToText form of the chosen track as plain text; without a
                // playlist or a valid item only an error toast is shown.
                case 4: // share
                    if (shareEnabled) {
                        Intent i = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);

                            if (selectedItem != null) {
                                String songInfo = getListeningToText(selectedItem);

                                if (songInfo.length() == 0) {
                                    songInfo = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
                                }

                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, songInfo);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;

                // The item is parked in trackInfoItem and the progress dialog is shown; that
                // dialog's onPrepareDialog starts the lookup matching the item's kind.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();

                            // save the selected item into a field
                            trackInfoItem = selectedItem;

                            // now show a progress dialog while they wait for track info
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Only cacheable, non-live items are downloaded. With the cache service bound it
                // is called directly, and its third argument mirrors the AUTOPLAY extra used on
                // the unbound path; without a binding a DOWNLOAD intent starts the service.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download-and-play, but with autoplay false on both paths.
                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback here.
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play and prepare take the same path through playTrack.
                case 14: // play
                    playTrack(trackIndex);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // prepare
                    playTrack(trackIndex);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this playlist and the chosen
                // track is its current one, so the menu cannot pause another playlist's playback.
                case 16: // pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // For the service's current track this seeks to 0 and zeroes the cached item size;
                // for any other track it only zeroes the size, and only when the cache service is
                // bound. The list is redrawn only if one of these happened.
                case 18: // reset position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);

                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the item's cached download, directly when bound or through a DELETE
                // intent otherwise.
                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305524_activity_title);

        // The controls bar is inflated from the music_controls layout into the stub; if inflation
        // yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View music = musicControls.inflate();
            if (music == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // All transport and indicator buttons route to onClick, which dispatches on the view id.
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: it is dereferenced without a null check here and
        // in several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorResolver.resolve(this);
        }

        boolean restoringTrackInfo = false;

        // Keys read here must match exactly those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track-info lookup was running when the activity went away; the
            // flag later forces a fresh playlist load.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line text that setTrackTitle recorded.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start, not a recreation, autostarts track 0; whichever of setupAdapter and
        // onServiceConnected runs with both the playlist and the service ready does it and clears
        // the flag.
        needsRefresh = savedInstanceState == null;

        // The load is requested only when the manager is not already loading.
        if (!Audio305524_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305524_track_types, R.array.Audio305524_track_files);

            if (playlistExpandable) {
                // An expandable playlist asks the manager to LOAD the saved JSON file no older
                // than maxFileAge; PLAYLIST_LOADED installs it, and PLAYLIST_NOT_LOADED falls back
                // to expandPlaylist.
                refreshEnabled = true;

                // One day is sent as the maximum age of the
                // saved playlist file. The age drops to 0 when the track info dialog is showing or
                // a lookup is being restored.
                long maxFileAge = (showingTrackInfo || restoringTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;

                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.action.LOAD", null, this, Audio305524_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305524_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);

                startService(intent);
            } else {
                // A non-expandable playlist is built here from the four resource arrays under the
                // same playlist id that expandPlaylist uses, with the persisted modes, and the
                // adapter is set up at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305524/playlist_788346_504518_305524";

                final Playlist.PlaylistExpander trackExpander = expander.addTracks(
                        this,
                        R.array.Audio305524_track_files,
                        R.array.Audio305524_track_titles,
                        R.array.Audio305524_track_descriptions,
                        R.array.Audio305524_track_types
                );
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();

                setupAdapter();
            }
        } else {
            // The manager is busy: only a fresh start recomputes expandability, and a running
            // expansion restarts the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305524_track_types, R.array.Audio305524_track_files);
                refreshEnabled = playlistExpandable;
            }

            if (Audio305524_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // set colors for custom toolbar
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs are created once per id until removeDialog, and onPrepareDialog
        // refreshes them on every show.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated layout is kept in trackInfoView because onPrepareDialog fills it
                // and onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a recreated activity does not show
                        // the dialog again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Backing out of the wait cancels the running task, clears the parked item and
                // removes the dialog, so the next request recreates it and onPrepareDialog starts
                // a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; otherwise it is removed from
        // the menu.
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

        // refreshItem is captured so startRefreshAnimation and stopRefreshAnimation can expand and
        // collapse it, and an animation requested before the menu existed starts now.
        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The lookup is cancelled so it cannot report back to a destroyed activity; the blinker is
        // stopped and the service reference dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        blinker.stop();
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int i = item.getItemId();

        // Refresh saves the scroll position and then rebuilds the playlist through the manager.
        if (i == R.id.refresh) {
            savePosition();
            expandPlaylist();

            eventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (i == R.id.stop) {
            // if audio service is running...
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            handled = true;
        } else if (i == R.id.goto_current_track) {
            // This item always answers with the no_current_track toast.
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();

            handled = true;
        } else if (i == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (i == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (i == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);

                handled = true;
            }
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                handled = true;
            }
        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                handled = true;
            }
        } else if (i == R.id.share) {
            String songInfo = "";

            // Sharing prefers the service's now-playing text, unless it is the no_track
            // placeholder, then appends the current item's URL; without a loaded service track it
            // uses the local current item; as a last resort it uses the activity title.
            if (audioService != null && audioService.hasTrack()) {
                String currentTitle = audioService.getNowPlayingText();
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                    songInfo = getString(R.string.listening_to, currentTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (songInfo.length() > 0) {
                        songInfo += " ";
                    }

                    songInfo += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                songInfo = getListeningToText(playlist.getCurrentItem());
            }

            if (songInfo.length() == 0) {
                songInfo = getString(R.string.listening_to, getString(R.string.Audio305524_activity_title));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, songInfo);
            startActivity(shareIntent);

            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and the current track and state are saved on every pause so
        // setupAdapter can restore them.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The dialog is reused, so each show copies the trackInfo fields into its views. Every
        // section (heading, divider, text) is hidden when its string is null or empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable so it runs after the
                        // dialog has been laid out and the content has a height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup by item kind: live streams query the stream URL, assets read their
            // file descriptor, and anything else goes through a remote task. Each stores its task
            // in trackInfoTask so cancel and onDestroy can stop it.
            final AudioItem selectedItem = trackInfoItem;

            if (selectedItem != null) {
                // check if the item is a stream
                if (selectedItem.type.isLiveStream()) {
                    // check if this is the same stream URL as the last bad html page
                    if (!isDifferentFromLastHtml(selectedItem.uri)) {
                        // send back blank track metadata to say there is none
                        onTrackInfoReady(selectedItem, TrackMetadata.empty());
                    } else {
                        trackInfoItem = selectedItem;

                        Audio305524TrackCallback listener = new Audio305524TrackCallback(this, selectedItem);
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        trackInfoTask = task;

                        // Each task executes on its own once, with the single URL as its only
                        // parameter.
                        task.execute(new String[]{selectedItem.uri});
                    }
                } else {
                    trackInfoItem = selectedItem;

                    TrackInfoListener listener = new Audio305524TrackInfoListener(this, selectedItem);

                    if (selectedItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                        trackInfoTask = task;

                        // Asset paths are prefixed with the playlist folder when it is non-empty:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        try {
                            String trackUrl = selectedItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath = trackUrl;

                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + trackUrl;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetPath);

                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio305524ShowTrackInfoRunnable(this, selectedItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;

                        // get the track info from the local track
                        task.execute(new String[]{selectedItem.uri});
                    }
                }
            } else {
                // No parked item, as after a restore that saved none, posts the failure runnable
                // instead.
                if (handler != null) {
                    handler.post(new Audio305524TrackInfoFailureRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the persisted mode, so the menu reflects changes made
        // through the indicator buttons.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeMenu != null) {
                MenuItem modeItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int modeItemId = -1;

                switch (repeatMode) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = repeatModeMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the context-menu types 1 to 3. An empty grantResults array means the
        // request was cancelled and nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Pending values are cleared on every outcome, including codes handed to super.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ad content is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending, which is what onCreate treats as
        // restoringTrackInfo.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time; onPrepareDialog
        // reapplies it after recreation.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested stops a second bind while the first is still connecting; audioBound is set
        // only in onServiceConnected.
        if (!audioBound && !bindRequested) {
            bindRequested = true;

            Intent bindIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheBound) {
            // bindService returns whether the binding was started, which becomes cacheBound before
            // the connection callback arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Subscribes to playback state, now-playing text, position, track change and error
        // broadcasts from the audio service.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls when the service was already connected; otherwise
        // onServiceConnected does it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its JSON file unless the manager is already saving.
        if (playlistExpandable && !Audio305524_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled so onPostExecute does not touch the list after stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens after a completed or still pending bind, and both flags are reset so
        // the next onStart binds again.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);

            audioBound = false;
            bindRequested = false;
        }

        // cacheService is nulled together with the unbind, so cache actions fall back to intents
        // until the next onStart.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next updateSeekBar looks them up again; a null
        // trackTitleView also makes it refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int initialToolbarColor, int toolbarColor) {
        // -1 means there is no initial toolbar color; otherwise it becomes the controls bar
        // background, and the controls are tinted with the second color in every case.
        if (initialToolbarColor != -1) {
            this.toolbarColor = initialToolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This is a broadcast receiver for the audio cache service.
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This is a broadcast receiver to set the audio button when the audio service broadcasts something.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraString;

            String action = intent.getAction();

            // Every broadcast is ignored unless the service is on this screen's playlist, so
            // playback from another playlist does not drive these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    extraString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");

                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; valueOf throws on a
                    // missing or unknown name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(extraString);

                    switch (newState) {
                        // Playing refreshes the seek bar, which also restarts the one-second
                        // progress ticks, and stops the pause blink with the time left visible.
                        case Playing:
                            updateSeekBar();

                            updatePlayButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Preparing shows the new track title, treats playback as active and
                        // resets the seek bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Paused blinks the current-time label until a later state stops it.
                        case Paused:
                            updatePlayButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Stopped resets position and buttons and blanks the title, unless it
                        // already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // The list is redrawn after every state change so row indicators follow
                    // playback.
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the duration given to setMax in
                        // updateSeekBar and is formatted by TimeFormatter for the time label.
                        int seekPos = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    extraString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string. Non-empty text while the service is
                    // stopped is blanked, unless the title already shows no_track, matching the
                    // Stopped branch.
                    if (extraString == null || extraString.length() == 0) {
                        extraString = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            extraString = "";
                        }
                    }

                    setTrackTitle(extraString);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title text; a missing message leaves it
                    // unchanged.
                    extraString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");

                    if (extraString != null) {
                        setTrackTitle(extraString);
                    }
                }
            }
        }
    }

    /**
     * This is a broadcast receiver to respond to the progress of a ringtone service.
     *
     */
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
     * This is a broadcast receiver to respond to the progress of a playlist manager service.
     *
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should adopt the new list is decided before playlist is
                // replaced: yes when the service has no playlist or one with the same identity as
                // the current one.
                boolean syncServicePlaylist = false;

                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();

                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        syncServicePlaylist = true;
                    } else {
                        syncServicePlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's current playlist replaces the local one, and the persisted modes
                // override whatever modes the loaded file carried.
                Playlist song = Audio305524_PlaylistManager.getCurrentPlaylist();
                if (song != null) {
                    playlist = song;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving straight after loading writes the overridden modes back to the JSON
                    // file.
                    savePlaylist();

                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this playlist restarts the time blink for the newly
                    // installed list.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist if expanding is allowed
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as PLAYLIST_LOADED but without saving, because expandPlaylist
                // already asked the manager to save after expanding; the refresh animation ends
                // here.
                boolean syncServicePlaylist = false;

                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        syncServicePlaylist = true;
                    } else {
                        syncServicePlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist song = Audio305524_PlaylistManager.getCurrentPlaylist();
                if (song != null) {
                    playlist = song;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // affects the screen, by stopping the refresh animation.
                String playlistStatusText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus) {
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

    /**
     * Synchronizes the cache state of the playlist's tracks in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles the cache records of the activity's playlist with files on disk and with the
         * service's playback, and reports whether any record changed. All reads go through this
         * activity field, which must be set before execution.
         */
        Audio305524 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The raw AsyncTask signature needs an Object, so the boolean result is boxed here and
            // unboxed in onPostExecute.
            return new Boolean(doInBackground());
        }

        protected final boolean doInBackground() {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled, haveFile is always false, so every record marked
                // complete is reset to incomplete. Auto-download makes queued items start
                // downloading.
                boolean deleteEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, current is AudioItem.empty(), and
                    // sameItem is only used together with isServicePlaylist.
                    AudioItem current = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    AudioItem listItem;

                    int count = activity.playlist.size();

                    // The loop checks for cancellation before each item so onStop can end it
                    // early.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String itemUrl = listItem.uri;

                            boolean sameItem = listItem.isSameAs(current);

                            // Only tracks that already have a cache record are adjusted; a record
                            // marked complete whose file is gone is reset to incomplete.
                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                boolean itemComplete = cacheItem.complete;

                                if (itemComplete) {
                                    boolean haveFile = deleteEnabled && activity.isCachedFilePresent(itemUrl);

                                    if (!haveFile) {
                                        activity.cacheService.setItemComplete(itemUrl, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are downloaded only when cacheable and not live.
                                // Records still marked playing or streaming that are not the
                                // service's current item on this playlist are set back to stopped.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(listItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !sameItem)) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // The service's current item takes STREAMING or PLAYING while playing
                            // and PAUSED while paused, so the list rows show live playback state.
                            if (isServicePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);

                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);

                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-presence check runs; playback states are
                    // left as they are.
                    AudioItem listItem;

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String itemUrl = listItem.uri;

                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

                                boolean itemComplete = cacheItem.complete;

                                if (itemComplete) {
                                    boolean haveFile = deleteEnabled && activity.isCachedFilePresent(itemUrl);

                                    if (!haveFile) {
                                        activity.cacheService.setItemComplete(itemUrl, false);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;

            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && changedResult.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private String eventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setTrackTitle(String titleText) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState still keeps
        // the text.
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void expandPlaylist() {
        // The manager expands from resource array ids. The playlist built here carries only the
        // id, source, modes and owner, and becomes the manager's current playlist before the
        // EXPAND request; the expanded result comes back as PLAYLIST_EXPANDED and is saved to the
        // JSON file.
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305524_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305524/playlist_788346_504518_305524";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist newPlaylist = expander.build();

        Audio305524_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305524_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305524_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305524_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305524_track_types);

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305524_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, so the list keeps
     * a single adapter instance.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305524));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the first fully visible row that savePosition stored, or to 0 when
            // nothing was stored.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // First-launch autostart: track 0 plays when the service is stopped, or paused on a
            // different playlist; if it plays or is paused on this playlist, playback is left
            // alone.
            if (needsRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }

                needsRefresh = false;
            }
        }
    }

    /**
     * External storage must be mounted. Invalid indexes, live streams, and ringtones on devices
     * without telephony each end in a toast; otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setSound(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Nothing saved yields "SEQUENTIAL". An unknown stored name makes valueOf throw; the fallbacks
     * below run only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String persistedMode = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(persistedMode);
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
     * Same scheme as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String persistedMode = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(persistedMode);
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
     * Stores the first fully visible row; NO_POSITION, when no row is fully visible, becomes 0.
     * The playback state and current index are added when a playlist exists, and commit writes
     * synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = 0;
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int lastIndex = listIndex;

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, lastIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist with the same identity, whatever its playback
     * state, so paused or stopped playback still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The local cursor moves first; the item comes from the adapter, so without an adapter nothing
     * is sent to the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        AudioItem selectedItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // The service gets this playlist and a play request with the index as TRACK_INDEX,
            // with autoplay off.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);

            startService(intent);

            // Nulling the title view makes updateSeekBar fetch the new track's title from the
            // service.
            trackTitleView = null;

            // When not yet bound, the play intent doubles as the bind intent, and
            // onServiceConnected refreshes the controls.
            if (audioBound) {
                updateSeekBar();
            } else {
                bindRequested = true;

                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Returns true if we can write settings. On API 23 and higher, this checks the WRITE_SETTINGS permission. On older
     * API levels, this just returns true.
     *
     * @return True if we can write settings. False otherwise.
     */
    private boolean canWriteSettings() {
        // check if we're running on Android 6.0 (M) or higher
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Without a menu item yet, the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the pending flag, so a stop issued before the menu exists cancels a remembered
     * start.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    /**
     * Label views are looked up lazily and cached; onStop does not clear them.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Returns true if the phone is available for calls.
     *
     * @return True if the phone is available for calls.
     */
    private boolean isPhoneAvailable() {
        // Only PHONE_TYPE_NONE reports no phone; a missing TelephonyManager counts as available.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The seek bar is looked up again on every call, because onStop nulls it. It is enabled only
     * while the service holds this playlist, with its maximum set to the track duration.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // -1 from the service means no known position or duration, shown as 0:00.
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The one-second progress updater is scheduled only while playing, and it
                    // stops rescheduling itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        // Only drags by the user seek, and only while the service is on this
                        // playlist; progress set from code just updates the time label elsewhere.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progressValue);
                            }

                            setCurrentTime(TimeFormatter.format(progressValue));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekListener);

                // Button visibility follows the service's playing state.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed over by setting the
     * manager's current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524.PlaylistManager.action.SAVE", null, this, Audio305524_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305524_playlist.json");
        Audio305524_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * This handles ensuring the audio service playlist has the current loaded playlist and position.
     *
     * @param newPlaylist Updated playlist object to sync service playlist with.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Keeps the service on the new playlist object while preserving its position. A service
        // playing a playlist with a different identity is left untouched; a service without a
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                /*
                Copy the playlist position (resume) and set it into the new playlist.
                 */
                Playlist.prepare();

                // When the service list does not match the current one but shares its identity,
                // the service's current track is located in the new list. If the index no longer
                // points at that item, it is found by item and then by URI: an item at index 4 in
                // the old list whose URI now sits at 6 is set to 6.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // the service is playing a different playlist
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    boolean itemChanged = (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()));
                    if (itemChanged) {
                        AudioItem newItem = audioService.getCurrentItem();

                        if (newItem != null) {
                            // try to get the index of the new item
                            index = newPlaylist.indexOf(newItem);

                            // if the index is invalid, try getting the index from the item's URL
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(newItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so row indicators stay accurate.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * This defines a callback for Audio binding.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            audioBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist without autoplay. A service on the same
                // playlist identity is adopted instead, so the screen, the adapter and the service
                // share one object and later changes reach all three.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);

                    if (isSamePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // On a first launch track 0 is started here. As in setupAdapter, a service playing or paused
                // on this same playlist is left alone, and whichever runs with both ready clears
                // needsRefresh.
                if (needsRefresh) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }

                    needsRefresh = false;
                }
            }

            // The indicators are redrawn from the persisted modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * This defines a callback for the cache service binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cacheBound was already set from bindService in onStart and is set again here once
            // the connection exists.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The file name selects this screen's cache records inside the shared cache service.
            cacheService.switchCache("Audio305524_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;

            // Disconnection drops the service reference and the loader, so cache actions fall back
            // to intents.
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It runs while paused,
     * and the call sites that stop it set the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio305524.this.currentTimeView != null) {
                if (blinkVisible) {
                    Audio305524.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio305524.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity and used to post track-info results and failures back to that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every second only while playing. It stops when playback stops or onStop
     * nulls seekBar, and it is restarted by updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private int rotation = -1;
}
