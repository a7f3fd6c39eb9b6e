/*
 * Shows one audio playlist in a list and drives a bound playback service from it. onCreate either
 * builds the playlist from resource arrays or asks Audio305538_PlaylistManager to load or expand
 * it; onStart binds the playback and cache services and registers three broadcast receivers, and
 * onStop undoes both. Playback broadcasts update the seek bar, time labels, title and play/pause
 * buttons, but only while the service holds this activity's playlist. Shuffle and repeat choices
 * are stored in a shared preferences file and pushed to both the activity's playlist and the
 * service's. A per-track context menu routes by group id to ringtone setting behind permission
 * steps, sharing, a track info dialog fed by background tasks, and cache downloads.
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
 * Listens for clicks on the transport and mode buttons (onClick). Receives row taps (onItemClick)
 * and per-row context menu creation (onCreateTrackContextMenu) from PlaylistAdapter. Each menu
 * item it adds carries the action in its group id and the playlist position in its item id, and
 * onContextItemSelected decodes both.
 */
public class Audio305538 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means not yet resolved. onCreate replaces it with ColorResolver.resolve(this) only while
     * it is still -1, and the share fallback in onContextItemSelected passes it on to
     * ColorResolver.
     */
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * -1 means no ringtone request is parked. onActivityResult resumes the flow only when both
     * this and pendingTrackIndex differ from -1, so every exit path has to reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is absent. It is saved in
     * onSaveInstanceState and reapplied in onCreate. The Stopped and now-playing handlers compare
     * it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of queueing a second toast.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * Tint for the play, pause, previous and next buttons, the time labels and the title, and for
     * shuffle or repeat while they are on. applyTheme recomputes it from the toolbar theme or the
     * swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat while off. applyTheme derives it from activeColor through
     * ThemeUtils.getSecondaryColor when the toolbar theme resolves; otherwise it equals
     * activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop. playTrack uses it
     * to choose between refreshing the view now and binding first.
     */
    private boolean bound = false;
    /**
     * Set before each bindService call so that onStart and playTrack don't bind a second time
     * while a connection is on its way. onStop unbinds when either this or bound is set, then
     * clears both.
     */
    private boolean bindPending = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Takes the return value of bindService in onStart, so it is true once the bind is accepted,
     * before onServiceConnected runs. onStop unbinds and clears it together with
     * audioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop. A pass that is still running then stops at its next loop
     * check and skips its list redraw.
     */
    private CacheStateTask cacheTask;

    /**
     * Background pass that brings each playlist entry's cache record in line with the files on
     * disk and with what the playback service is doing. It returns a Boolean telling onPostExecute
     * whether any record changed and the list must be redrawn.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground and onPostExecute reach the playlist,
         * the services and the list through it.
         */
        Audio305538 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            // Both the playlist and the cache service are needed; with either one missing, the
            // pass reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The two preferences are read once per pass, so a setting changed mid-pass
                // applies from the next pass.
                boolean keepDownloads = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty().
                    // The isSame guards below then keep this playlist's entries from taking the
                    // service's play state.
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also ends once the task is cancelled; onPostExecute then discards
                    // the partial result.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                // A record marked complete is demoted unless downloads are kept
                                // and the file really exists. With keepDownloads false it is
                                // demoted even if the file is there; with keepDownloads true it is
                                // demoted only when the file is gone.
                                if (ci.complete && !(keepDownloads && activity.isCachedFileOnDisk(uri))) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, queued records start downloading, but
                                // only for cacheable items that are not live streams. A queued
                                // record is not checked by the stopped-reset branch below.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isCurrentTrack)) {
                                    // Reached for a record left as PLAYING or STREAMING while the
                                    // service is on another playlist, or on another track of this
                                    // one. The record is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track on this playlist takes its state from
                            // the service: STREAMING or PLAYING while playing, PAUSED while
                            // paused. Any other service state leaves the record as it was. This
                            // step runs after the reset above, so it decides that entry's final
                            // state.
                            if (isSame && isCurrentTrack) {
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
                    // Without the playback service only the completeness check runs; no record's
                    // play state is touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)
                                    && activity.audioCacheService.getCacheItem(uri).complete
                                    && !(keepDownloads && activity.isCachedFileOnDisk(uri))) {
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
            // Boxed because the raw AsyncTask's result type is Object; onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object res) {
            Boolean changed = (Boolean)res;
            // Redraws only when the pass finished without being cancelled and something changed.
            // The list and its adapter may not exist yet, so both are checked.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible. startBlinking runs it
     * while playback is paused; stopBlinking ends it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime has looked the label up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Toggle the flag after every blink.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position. While the service is playing,
     * it reposts itself on the seek bar after 1000 ms. Once playback stops the chain ends on its
     * own, and updatePlayerView starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Reposting only while playing keeps the updater from running when nothing
                    // moves.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to the label used in setRingtone's failure toasts. Any other
     * value throws IllegalArgumentException; the callers here pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
        }
    }

    /**
     * Builds the share text for an item: the title, then the non-empty artist, album and year in
     * parentheses joined by commas, then the uri after a space when the item hasUrl. Title T,
     * artist A and album B give "T (A, B)"; only a year Y gives "T (Y)". A null item gives empty
     * text. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // A missing or empty title falls back to the uri alone, and the url suffix below is
            // then not added.
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * trackIndex is the playlist position picked in the context menu (see
     * onContextItemSelected); setRingtone receives it as the item index. Both values are parked
     * in the pending fields first, because the permission dialog,
     * onRequestPermissionsResult and onActivityResult read them later. Every way out of the flow
     * resets both to -1.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Setting a sound is gated on WRITE_EXTERNAL_STORAGE. Without it, either a rationale
        // dialog or the system prompt runs, and the answer comes back through
        // onRequestPermissionsResult with the same code 1, 2 or 3.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the reason is shown first and the system prompt
            // runs only after OK. Cancel, any other button, or dismissing the dialog drops the
            // parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio305538.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held. Codes 1, 2 and 3 pick the ringtone, notification and
            // alarm types, the same mapping that onRequestPermissionsResult uses; other codes set
            // nothing.
            switch (requestCode) {
            case 1: {
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to let this app change system settings, which canWriteSettings checks on API
     * 23 (M) and later. OK opens the system screen with request code 50; onActivityResult then
     * rechecks the grant and continues with the parked code and position. Cancel or dismissing
     * clears them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The action string is the value of Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        // the package data uri makes the screen open for this app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One listener serves both buttons, so each listener passed here switches on the button id.
     * Cancelling with back or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Registered in onStart and unregistered in onStop for the set-ringtone service's RINGTONE_SET
     * and ERROR broadcasts.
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
     * Checks in this order: external storage mounted, a playlist present, a valid index holding an
     * item, not a live stream, and for the ringtone type a phone-capable device. The first failure
     * shows a long toast. If all checks pass, the item, the playlist folder and the type go to
     * SetRingtoneService. For example, on a device reporting PHONE_TYPE_NONE, TYPE_NOTIFICATION
     * passes but TYPE_RINGTONE stops at the unable_to_set_ringtone_on_wifi toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent dialogIntent = new Intent(this, SetRingtoneService.class);
                        dialogIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        dialogIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        dialogIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(dialogIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records statusText before touching the view, so the text survives in saved state even
     * without a title view. The view is looked up on first use, and again after playTrack or
     * onStop clear it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the label up on first use and caches it; a missing view just skips the update.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and switches to the active tint. SEQUENTIAL and any other
     * mode set the shuffle drawable with the inactive tint. The button is looked up on each call,
     * so this works before any controls are cached.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, updates the
     * indicator, then stores the mode name under PLAYLIST_MODE in the preferences file that
     * getSavedShuffleMode reads. Turning shuffle on reshuffles at once. The toast shows only for a
     * non-empty message, so the options menu paths, which pass null, change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't shuffle a service playlist that's identical to this activity's playlist; the
                // shuffle was already done.
                boolean shouldShuffle = (playlist != null) ? !pl.hasSameOrder(playlist) : true;
                // With no activity playlist there is nothing to compare, so the service playlist
                // is always shuffled.
                if (shouldShuffle) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * OFF shows the plain repeat drawable with the inactive tint. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain drawable, both with the active tint. Unknown modes fall
     * back to OFF's look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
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
     * Pushes the mode to the service, then to this activity's playlist. It then updates the
     * indicator and saves the mode name under REPEAT_MODE for getSavedRepeatMode. The toast rule
     * is the same as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                String value = repeatMode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both indicators follow the stored choices rather than the playlist objects, so they show the
     * saved modes even while no playlist is loaded.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. The seek bar
     * is looked up on every call because onStop clears it. It is enabled only while the service is
     * known and holds this playlist; otherwise it is disabled and nothing else changes. A playing
     * service also starts the once-a-second progressUpdater.
     */
    private void updatePlayerView() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track only the progress is reset; the max and the time labels
                // keep their values, and the buttons are still updated below.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view reference was cleared, which
                    // playTrack and onStop do. A title set by a broadcast is therefore not
                    // overwritten on every refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reacts only to changes made by the user, so progress set by progressUpdater or a
                // broadcast is not fed back into seekTo. The label follows a drag either way, but
                // the service seeks only while it holds this playlist.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. A service playing another playlist
     * counts as not playing here, so this activity offers Play. Both buttons are looked up on
     * first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingThisPlaylist());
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True when the service is known and its playlist isSameAs this activity's, whatever the
     * playback state. Most controls use it to decide whether to act on the service or only on the
     * local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null)) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no separate grant for system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone. Only a PHONE_TYPE_NONE report counts as no
     * telephony, which hides the ringtone menu entry and blocks TYPE_RINGTONE in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the name is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True while the track info dialog (id 2) is meant to be showing. showTrackInfo sets it, the
     * dialog's OK and cancel clear it, and it is kept across recreation. onPrepareDialog fills the
     * dialog only while it is set, and onCreate then requests a playlist max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Replaced outright by the playlist manager broadcasts. In onServiceConnected it is replaced
     * by the service's own instance when both are the same playlist, so the activity and the
     * service can share one object.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState reads
     * the scroll offset from it.
     */
    private View trackInfoView;
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that creates the activity. showTrackInfo and the
     * asset-open failure path post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the track info text. It is saved only while the dialog shows and is
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription are filled by setTrackInfo and drawn by
     * onPrepareDialog(2). They round-trip through the instance state so a recreated activity can
     * redraw the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showDialog(3), and
     * onPrepareDialog(3) reads it to pick a fetch task. It is saved as a Parcelable so a recreated
     * activity starts the fetch again; showTrackInfo, cancellation and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. Cancelling the progress dialog or destroying the activity cancels it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     * The ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share action is pinned to the action bar; when false, it is removed from the
     * options menu.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Uri of the last item whose info came back empty. isNewHtml treats that uri as not new, so
     * asking again for a live stream's info shows the empty result at once instead of fetching. It
     * is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. In onCreate it decides
     * between asking Audio305538_PlaylistManager to load and building the list directly. It also
     * gates the save in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only after an onCreate without saved state. Whichever of updateList or
     * onServiceConnected meets it first with a known service starts track 0 if needed and clears
     * it, so a recreation with saved state does not start track 0.
     */
    private boolean initialLoad;
    /**
     * Set when the framework asks for a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, or null while the menu is not built or has no refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was asked for before the menu existed. onCreateOptionsMenu
     * replays it, and the flag survives recreation.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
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
     * Writes the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index. These go to this activity's own preferences (getPreferences), a file
     * separate from the one holding the modes. updateList scrolls back to listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * A null uri is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Needs the bound cache service to map the uri to its file path. With no service, or a null or
     * empty uri, it reports false.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Metadata counts as
     * missing when it is null or is the very TrackMetadata.empty() instance. Title T with song
     * title S gives T, two line separators, then S. The trackInfoShoutcast text lists online or
     * offline (a nonzero status means online), listeners, peak, max and bitrate, one per line.
     * Artist, album and year are always blanked, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                .append(metadata.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch bookkeeping at once, then posts the dialog work to handler so it runs on
     * the thread that created the handler. Removing dialog 3 closes and discards the progress
     * dialog. An empty result stores the item's uri in lastBadHtml, so a later request for the
     * same live stream skips the fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * A color of -1 means take the primary color of the toolbar theme; any other value is used as
     * is. inactiveColor is then derived from activeColor. The transport buttons, time text and
     * title get the active tint. Shuffle and repeat get the inactive tint here, and their
     * indicator updates apply the tint for the current mode afterwards.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            // Use the default color from the toolbar theme.
            int toolbarStyleResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // 0 means the theme has no toolbar_theme attribute; activeColor then keeps its earlier
            // value.
            if (toolbarStyleResourceId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleResourceId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarStyleResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleResourceId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleResourceId), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Looks the label up on first use; the blinker needs this reference before it can toggle
     * anything.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The label is forced visible because the blink may stop during its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the progress and the label, and looks the seek bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Makes position current on this playlist. Then, only when the adapter has a row there and the
     * service is known, it hands the service this playlist with startIndex 0 and autoplay off, and
     * sends a play action with TRACK_INDEX. When bound is false, the same intent is used to bind
     * and onServiceConnected refreshes the view; otherwise updatePlayerView runs at once. The
     * cleared title view makes that refresh rewrite the title.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!bound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerView();
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist. It then
     * scrolls to the row that savePosition stored, 0 by default.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio305538);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // On the first load only, track 0 is started when the service is stopped, or
            // is paused on some other playlist. The flag is cleared even when nothing is started.
            if (initialLoad && (playlist != null) && (audioService != null)) {
                // Example: a stopped service starts track 0, and so does one paused on another
                // playlist. A service paused or playing on this playlist, or playing another one,
                // is left alone.
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    // Brings the service's playlist in line with the given playlist, keeping the service's current track.
    private void syncServicePlaylist(Playlist pl) {
        // Does nothing until the service is known. With a null service playlist the state copy is
        // skipped, but pl is still handed over.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The check compares with the playlist field, which every caller here passes as
                // pl. A matching service playlist only has its playback state copied. Otherwise a
                // service on a different playlist is left alone. For the same playlist the current
                // index is recovered: the service's own index when that slot still holds its
                // current item, else the item's place in pl, first by item and then by uri.
                // Example: current item at 4 in the service but at 7 in a reloaded pl gives 7.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(pl)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = pl.indexOf(currentItem);
                            if (index == -1) {
                                index = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied before pl replaces the service's
                // playlist, so the handed-over playlist carries the state the service is in.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * Passes the playlist through the manager's static setCurrentPlaylist slot, then asks it to
     * SAVE to Audio305538_playlist.json. The resulting PLAYLIST_SAVED broadcast reaches
     * PlaylistManagerReceiver but changes nothing there.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.action.SAVE", null,
            this, Audio305538_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305538_playlist.json");
        Audio305538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist with this list's id, the saved modes and this class as owner, without
     * adding tracks here. It parks that playlist in the manager's static slot and asks the manager
     * to fill it from the four track resource arrays and save the result. The answer arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio305538_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305538/playlist_788346_504518_305538";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist toExpand = expander.build();
        Audio305538_PlaylistManager.setCurrentPlaylist(toExpand);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305538_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305538_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305538_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305538_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305538_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Reads PLAYLIST_MODE from the shared mode preferences, defaulting to SEQUENTIAL when unset. A
     * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     * The playlist, service and SEQUENTIAL fallbacks apply only when getSharedPreferences returns
     * null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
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
     * Reads REPEAT_MODE from the same preferences, defaulting to OFF. An unknown stored name
     * throws from valueOf. The playlist, service and OFF fallbacks apply only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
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
     * Expands the refresh item's action view when the menu exists. Otherwise startProgress asks
     * onCreateOptionsMenu to do it once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * The flag is cleared in both cases, so a later menu build does not restart the animation.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Keeps a direct reference to the cache service and points it at this list's cache file,
     * Audio305538_cache.dat, on every connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchCache("Audio305538_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
            audioCacheService = null;
        }
    };

    /**
     * Runs on every bind to the playback service. The reference and view are set up first, and a
     * paused service starts the blink. The playlists are then reconciled before the initial-load
     * start, and the indicators are refreshed last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            bound = true;

            updatePlayerView();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // A service with no tracks gets this playlist, with startIndex 0 and autoplay off.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean isThisPlaylist = playlist.isSameAs(pl);
                    if (isThisPlaylist) {
                        // On the same playlist, the activity adopts the service's instance so
                        // changes made by either side are seen by both, and the adapter is pointed
                        // at it. A different non-empty playlist is left in the service.
                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                // On a fresh launch, track 0 is started exactly once, here or in updateList,
                // whichever sees initialLoad first. Both clear the flag. As in updateList, a
                // service playing or paused on this same playlist is left alone.
                if (initialLoad) {
                    // Unlike updateList, a service on another playlist gets track 0 of this one
                    // whether it is playing or paused.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binding flag is cleared; the service reference stays until the next
            // connection or onDestroy.
            bound = false;
        }
    };

    /**
     * Handles playback broadcasts, but ignores all of them unless the service currently holds this
     * activity's playlist, so a service playing another list does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isThisPlaylist = isPlayingThisPlaylist();
            if (isThisPlaylist) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must carry a PlaybackState constant name; a null or unknown
                    // name makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // Preparing already shows the pause button and zeroes the position, before
                        // any audio starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Stopped resets the position and buttons. The title is blanked unless it
                        // already shows the no_track text.
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing re-reads the duration and position through updatePlayerView,
                        // which also restarts progressUpdater.
                        case Playing: {
                            updatePlayerView();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state broadcast redraws the list so rows can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A position broadcast without a SEEK_POSITION extra moves the bar to 0.
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track text. When the service is stopped and the
                    // title shows real text, the title is emptied instead, matching the Stopped
                    // case.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                    setTrackTitle(message);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Reached only for ERROR; TRACK_CHANGED passes the filter but takes no action.
                    // The error message replaces the title when one is present.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Handles the playlist manager's answers. LOADED and EXPANDED install its playlist, NOT_LOADED
     * starts an expansion, and an ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. An unknown service counts as
                // another playlist, while a known service with no playlist counts as this one.
                boolean isThisPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist pl = Audio305538_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // The saved shuffle and repeat choices override whatever the loaded playlist
                    // carried.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    // A loaded playlist is written back to the file here. The expanded one is not,
                    // since expandPlaylist asked the manager to save after expanding.
                    savePlaylistToFile();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerView();
                    // Resumes the blink when the service is paused on this list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the list is rebuilt by expansion instead.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist pl = Audio305538_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the animation even when the manager's slot is empty.
                stopRefreshAnimation();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // STATUS must be a PlaylistStatus constant name or valueOf throws; only
                    // ERROR_EXPANDING triggers any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the menu only for a valid position. Group ids 1, 2, 3, 4 and 6 name the action
        // and each item id is the position, which onContextItemSelected reads back. The track info
        // entry needs a non-null item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305538_activity_title);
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
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the system settings screen opened by requestWriteSettings.
        // The result code is ignored; only a fresh canWriteSettings check counts. With the grant,
        // the parked request moves on to the storage permission step; without it, the parked
        // values are dropped.
        if (requestCode == 50) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and starts at its current index, or at 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int position = ((playlist != null) ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are sent to the service.
                // Otherwise only this playlist's current index moves and the list redraws, without
                // starting playback. A missing playlist gets the error toast.
                boolean isThisPlaylist = isPlayingThisPlaylist();
                if (isThisPlaylist) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                boolean isThisPlaylist = isPlayingThisPlaylist();
                if (isThisPlaylist) {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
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
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist, so it flips the same state
                // the indicator shows.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                boolean sequential = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                if (sequential) {
                    // Shuffle is off. Turn it on.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Shuffle is on. Turn it off.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rc;
        // The item id carries the playlist position and the group id the action. A -1 position and
        // unknown groups go to super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            // Groups 1 to 3 go straight to the storage permission step when system settings may be
            // written. Otherwise they ask for that grant first, and onActivityResult resumes from
            // there.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                        break;
                    }
                    requestWriteSettings(1, position);
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                        break;
                    }
                    requestWriteSettings(2, position);
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                        break;
                    }
                    requestWriteSettings(3, position);
                }
                break;
            }
            // Share builds its text with describeItem. No send intent starts when there is no
            // playlist or no item at the position.
            case 4: {
                if (shareEnabled) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            String shareText = text.length() == 0
                                ? getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor))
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
            }
            // Track info parks the item and shows progress dialog 3; onPrepareDialog(3) then
            // starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Groups 11 and 12 download a cacheable item that is not a live stream. They call the
            // bound cache service when there is one, and otherwise start AudioCacheService with a
            // DOWNLOAD intent; 11 passes AUTOPLAY true and 12 passes false.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both start playback at the position.
            case 14: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Groups 16 and 17 act only when the service holds this playlist and the position is
            // its current one. Autoplay is switched off before the pause or stop is sent.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause only if this item is playing, and it's in this playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Stop only if this item is playing, and it's in this playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                break;
            }
            // Group 18 on the current track seeks to the start and zeroes the cached size. On any
            // other track only the cached size is zeroed, which needs the cache service. The list
            // redraws whenever something was done.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needsRedraw;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        needsRedraw = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        needsRedraw = true;
                    } else {
                        needsRedraw = false;
                    }
                    if (needsRedraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached copy, either directly through the bound service or by
            // starting AudioCacheService with a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
            }
            rc = true;
        } else {
            rc = super.onContextItemSelected(item);
        }
        return rc;
    }

    /**
     * Sets up the controls and list, restores the track info and menu state, then gets the
     * playlist. It comes from the playlist manager when the tracks are expandable, or is built at
     * once from the resource arrays. The services are not bound yet, so the initial-load start
     * waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305538_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorResolver.resolve(this);
        }

        // True when the saved state shows a track info fetch pending or the dialog showing; it
        // sets the playlist max age to 0 below.
        boolean justPressedBackFromTrackInfo;
        if (savedInstanceState != null) {
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            justPressedBackFromTrackInfo = pendingTrackInfoItem != null ? true : wasShowing;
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
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            justPressedBackFromTrackInfo = false;
        }
        // Only a start without saved state allows track 0 to start automatically. A recreation
        // keeps whatever the service is doing.
        initialLoad = (savedInstanceState == null);

        // When the manager is already expanding, no new load is sent; its broadcast will deliver
        // the playlist, and the refresh animation shows while it is loading.
        boolean isExpanding = Audio305538_PlaylistManager.isExpanding(this);
        if (!isExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio305538_track_types,
                R.array.Audio305538_track_files);
            if (playlistExpandable) {
                // Enable the refresh action.
                needRefreshAction = true;
                // Load the persisted playlist; one older than a day is expanded again,
                // unless track info is being shown.
                final long maxAgeMillisecs = (!showingTrackInfo && !justPressedBackFromTrackInfo)
                    ? 24 * 60 * 60 * 1000L : 0L;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms is the max age sent with the LOAD request;
                // when track info is involved, 0 is sent instead. The reply comes back to
                // PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.action.LOAD",
                    null, this, Audio305538_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305538_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(intent);
            } else {
                // Not expandable. Build the playlist from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305538/playlist_788346_504518_305538";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                    R.array.Audio305538_track_files,
                    R.array.Audio305538_track_titles,
                    R.array.Audio305538_track_descriptions,
                    R.array.Audio305538_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getSavedShuffleMode();
                withTracks.repeatMode = getSavedRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                // The list is built synchronously and updateList shows it at once. audioService is
                // still null here, so the initial-load start is left for onServiceConnected.
                playlist = withTracks.build();
                updateList();
            }
        } else {
            // A playlist expansion is in progress; the PlaylistManagerReceiver will handle it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305538_track_types,
                    R.array.Audio305538_track_files);
            }
            boolean isLoading = Audio305538_PlaylistManager.isLoading(this);
            if (isLoading) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Toolbar-theme colors apply until onToolbarSwatchReady supplies a foreground color.
        applyTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress dialog shown
     * while fetching. Both are filled in onPrepareDialog, and removeDialog(3) makes the next
     * showDialog(3) create a fresh dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2: {
            LayoutInflater inflater = LayoutInflater.from(Audio305538.this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(Audio305538.this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so onPrepareDialog stops filling the
                        // dialog and the next playlist load uses the full max age.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        }
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling cleans up only while a fetch task exists: it cancels the task, forgets
            // the item and discards the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon; when turned off, it is removed from the
        // menu.
        if (shareOptionEnabled) {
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
        // The refresh item is kept only when needRefreshAction is set, and a refresh requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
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
        // Cancels any info fetch, stops the blinker and drops the service reference.
        super.onDestroy();
        if (trackInfoTask != null)  {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        switch (itemId) {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.refresh: {
            // The list position is saved first so the rebuilt list can scroll back to it.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        // The repeat items need a playlist; without one the item is passed on to super.
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        }
        case R.id.share: {
            String text = "";
            // The share text prefers the service's now-playing text plus the current item's uri.
            // Without a loaded track it describes this playlist's current item, and if nothing is
            // found it names the activity title.
            if (audioService != null && audioService.hasTrack()) {
                String serviceTitle = audioService.getNowPlayingText();
                if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, serviceTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = describeItem(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                ? getString(R.string.listening_to, getString(R.string.Audio305538_activity_title))
                : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        // The shuffle items change the mode but report the item as unhandled, so
        // super.onOptionsItemSelected also receives it.
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        default: {
            handled = false;
            break;
        }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the list position.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: {
            // Fills dialog 2 only while showingTrackInfo is set and the view exists. Each
            // section's heading, line and text show only for non-empty text, and the title falls
            // back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                // ---- TRACK TITLE -----
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // ---- TRACK ARTIST ----
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Item has an artist.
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
                    // Item has no artist.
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
                // ---- TRACK ALBUM ----
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Item has an album.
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
                    // Item has no album.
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
                // ---- TRACK YEAR ----
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Item has a year.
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
                    // Item has no year.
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
                // ---- TRACK SHOUTCAST ----
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Item has shoutcast info.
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
                    // Item has no shoutcast.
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
                // ---- TRACK DESCRIPTION ----
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Item has a description.
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scrolling position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so the text lays out first and the saved offset
                            // applies to its full height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Item has no description.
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
            break;
        }
        case 3: {
            // Picks the fetch for the parked item. Live streams use StreamTrackInfoTask unless the
            // uri is the last one that came back empty. Assets open a file descriptor for
            // AssetTrackInfoTask, and anything else goes to RemoteTrackInfoTask by uri. With no
            // parked item the progress dialog is discarded.
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305538TrackCallback(this, trackItem));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    } else {
                        // A stream that already came back empty is shown without fetching.
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    TrackInfoListener callback = new Audio305538TrackInfoListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        // Asset items are opened by path, with the playlist folder in front when
                        // one is set: folder "f" and uri "a.mp3" give "f/a.mp3". While an
                        // expandable playlist loads after a recreation, playlist is null and the
                        // uri is used alone. If the asset can't be opened, empty info is shown.
                        try {
                            String uri = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (handler != null) {
                // Posted, so the removal happens after onPrepareDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio items matching the saved shuffle and repeat modes
        // are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radio = submenu.findItem(id);
                if (radio != null) {
                    radio.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id;
                switch (repeatMode) {
                case OFF: {
                    id = R.id.repeat_mode_off;
                    break;
                }
                case ALL_TRACKS: {
                    id = R.id.repeat_mode_all;
                    break;
                }
                case ONE_TRACK: {
                    id = R.id.repeat_mode_single;
                    break;
                }
                default: {
                    id = R.id.repeat_mode_off;
                    break;
                }
                }
                MenuItem radio = submenu.findItem(id);
                if (radio != null) {
                    radio.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ones passed from setRingtoneWithPermission.
        // pendingTrackIndex holds the playlist position. Whatever the outcome,
        // both pending values are cleared at the end.
        switch (requestCode) {
        // If request is cancelled, the result arrays are empty.
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The user granted permission; set the ringtone.
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The user granted permission; set the notification sound.
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The user granted permission; set the alarm sound.
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending info item is stored only while a fetch is under way, so onCreate reads null
        // otherwise.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog and stored only while it shows. Otherwise
        // no value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE and a START intent creates the playback service if needed.
        // bindPending blocks a second bind until onServiceConnected or onStop settles it.
        if (!bound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is tried again on the
            // next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize the receivers.
        if (audioReceiver == null) {
            // Each receiver is created and registered once, guarded by its null field. onStop
            // unregisters it and nulls the field, so every registration is matched by one
            // unregister.
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the time display.
        updatePlayerView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written back on stop unless the manager is already saving; only
        // expandable playlists are stored this way.
        if (playlistExpandable && !Audio305538_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that is still pending. Both flags are cleared so the next
        // onStart binds again.
        if (bound || bindPending) {
            unbindService(serviceConnection);
            bound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Remove the receivers.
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

        // These views are looked up again after a restart by updatePlayerView, resetSeekBar and
        // setTrackTitle.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // A swatch of -1 leaves the controls' background alone. The foreground color is applied
        // either way, with -1 again meaning the toolbar theme's color.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout llLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llLayout != null) {
                llLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // onCreate looks up the music_controls stub, the recycler list and the buttons in this
        // layout by their ids.
        setContentView(R.layout.audio_main);
    }
}
