/*
 * Displays one fixed playlist of audio tracks and drives a separately running playback service and
 * a download-cache service from it. It also mirrors the playback service's state in a control bar
 * with play/pause, previous/next, a seek bar, and shuffle and repeat indicators. The playlist is
 * either built at once from resource arrays or loaded or expanded by a playlist manager service,
 * which hands the result back through a static holder plus a broadcast. Both sides share the
 * `playlist` field and the bound `audioService` reference, and the two are kept on the same
 * Playlist object whenever they describe the same list. Services are bound and receivers
 * registered in onStart, then released in onStop. Shuffle and repeat choices live in shared
 * preferences and are reapplied whenever a playlist arrives.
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
 * Acts as the click target for the control buttons, the row-click target and the row context-menu
 * builder for its own PlaylistAdapter, which is why `this` is passed three times when the adapter
 * is created.
 */
public class Audio305619 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Background colour from the toolbar swatch. It is set only when onToolbarSwatchReady receives
     * a value other than -1.
     */
    private int toolbarColor;

    /**
     * Text for the sections of the track info dialog (dialog id 2). setTrackInfo fills these
     * fields, onSaveInstanceState stores them, and onCreate restores them, so an open dialog
     * survives recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    private boolean retainingInstance;

    /**
     * Remembers a spinner request made before the refresh menu item exists. onCreateOptionsMenu
     * replays it once the item has been found.
     */
    private boolean showRefreshProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh action. It is set true only
     * when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Chooses the loading path in onCreate, and gates the save in onStop and the ad refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    private CacheSyncTask syncTask;

    private static ParentChecker parentChecker = new ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True only when onCreate ran without saved state. Whichever runs last, the service connection
     * or refreshList with a playlist, may start track 0 and then clears it.
     */
    private boolean pendingRefresh;

    /**
     * Resolved once in onCreate while it is still -1. It is used only as the fallback text of a
     * track share.
     */
    int colorIndex = -1;

    /**
     * Vertical scroll offset of the info dialog. It is captured at save time and reapplied by a
     * posted scroll in onPrepareDialog.
     */
    int infoScrollY;
    boolean showingTrackInfo;
    private View infoView;
    private String statusText;

    private static boolean active = true;

    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The -1 values mean "no sound-setting request pending". These two fields carry the request
     * code and row index across the permission dialogs and the system write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private CacheLoader cacheLoader;

    /**
     * Toggles the current-time label between visible and invisible on each tick, so the time
     * flashes while stopped or preparing.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkOn = false;
    private Runnable progressUpdater;

    private AudioService audioService;
    private boolean serviceBound = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when bindService is called and cleared in onStop. This stops a second bind before the
     * connection arrives, and lets onStop unbind even if onServiceConnected never ran.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * URI of the last live stream whose metadata came back empty. onPrepareDialog skips the
     * network fetch for that same URI. Being volatile, writes to it are visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it, and it is parcelled into the saved state.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Created in the constructor, so its posts run on the thread that built the activity. Track
     * info results use it to reach the UI.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private int lastRotation = -1;

    /**
     * The playlist this screen shows. When it matches the service's playlist, the service's
     * instance replaces it so both edit one object.
     */
    private Playlist playlist;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Placeholders until applyToolbarColor replaces both from the theme or the swatch. The
     * indicator and button tints read them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Each flag gates both the context-menu entry and its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * One Toast reused by showToast, so quick repeated mode taps replace the text instead of
     * stacking messages.
     */
    private Toast toast = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service instance out of the binder's reference holder. Every later call in
            // this class goes through this field.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service means the time label should stay steady, not blink.
            if(audioService.getState() == AudioService.PlaybackState.Paused)
                stopBlink();

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is kept. If it describes the same list as ours, the
                // service's instance is adopted and pushed into the adapter, so row states follow
                // live playback.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Reset the start index and turn off auto-play so that handing over or
                        // adopting a playlist does not itself start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's playlist is
                    // handed to it without starting anything.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // pendingRefresh is true only on a fresh launch (no saved state). It starts track
                // 0 once, whichever comes last: this connection or the playlist reaching
                // refreshList. The flag is cleared so the start doesn't happen twice.
                // A service playing or paused on this same playlist is left alone.
                if(pendingRefresh) {
                    if(audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }

            // Re-tint the shuffle and repeat indicators from the stored modes now that the service
            // can be asked as a fallback.
            updateModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Stores the cache service, then points it at this screen's cache file. Without the
            // switch, item states would come from whichever cache was last active.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio305619_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader depends on the cache service, so it is dropped together with it.
            cacheLoader = null;
            cacheService = null;
        }
    };

    /**
     * Builds the two runnables here because both capture fields of this instance. The blink
     * callback flips the time label, and the progress updater polls the service once a second.
     */
    public Audio305619() {
        super();
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(currentTimeView != null) {
                    // blinkOn is the state to show next. Starting from false, the first tick hides
                    // the label and the second shows it.
                    if(blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkOn = !blinkOn;
                }
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // It stops rescheduling itself when the service is gone, the seek bar has been
                // dropped in onStop, or playback is no longer playing. updateSeekBar restarts it.
                if(audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, and the label then falls
                    // back to 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Runs the storage-permission step for request codes 1, 2 and 3 (ringtone, notification,
     * alarm). If the permission is missing, it asks for it, optionally after a rationale dialog.
     * If it is granted, it sets the sound at once. The pending fields are stored first so that the
     * dialog callbacks and onRequestPermissionsResult can finish the job later.
     */
    private void setSoundWithPermission(int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch(i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses the pending code, so onRequestPermissionsResult
                                // gets the same 1, 2 or 3 back and knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio305619.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Refusing the rationale abandons the request, so later results
                                // cannot act on a stale row.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown at once. The answer
                // arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Maps request codes onto RingtoneManager types: 1→TYPE_RINGTONE, 2→TYPE_NOTIFICATION,
            // 3→TYPE_ALARM. The alarm constant is 4, not 3, and ringtoneTypeName expects these
            // type values.
            switch(requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }

    }

    /**
     * Prepares the info dialog text. If the metadata is non-empty and has a song title, the title
     * becomes the item title, a blank line, then the song title; for example "Radio X" and "Song
     * Y" give "Radio X\n\nSong Y". The status block is built from the listener counts and the
     * bitrate. With no metadata, only the item title is kept and the status is blank, which hides
     * that section.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if(metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
                this.infoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                this.infoTitle = item.title;
            }

            // A non-zero status reads as online. Each following line formats one counter (current
            // and unique listeners, peak, max, bitrate) through its string resource.
            this.infoShoutcast = (metadata.status != 0? this.getString(R.string.metadata_status_online):this.getString(R.string.metadata_status_offline)) + newline + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + newline + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + newline + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + newline + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
        } else {
            this.infoTitle = item.title;
            this.infoShoutcast = "";
        }

        // Artist, album and year are always blank here, so onPrepareDialog hides those three
        // sections. The description comes straight from the item.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }

    /**
     * True for any non-null URI other than the one remembered in lastBadHtml, so a null URI counts
     * as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound and the file it maps this path to exists on disk.
     */
    private boolean hasFile(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * Entry point for the track info callbacks, which may arrive off the UI thread. The task
     * references are cleared at once, and the dialog swap is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, and infoScrollY is reset so a new track opens at the top.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // An empty result for a URI is remembered, so the next request for that stream
                    // shows the empty info directly instead of fetching again.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Tints the shuffle button. Shuffle on only changes the tint to the active colour; sequential
     * also resets the icon before tinting it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(view != null) {
            switch(mode) {
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Applies a shuffle mode to both playlists and stores it. The service's playlist is reshuffled
     * only when it is not already in the same order as the local one. When both are the same
     * object, the local shuffle already reordered it, so the service keeps that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);
        // Same preferences file and key that loadShuffleMode reads. The enum name is stored, so
        // renaming a constant breaks older stored values.
        SharedPreferences settings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator button shows a toast.
        if(message != null && message.length() > 0)
            showToast(message);

    }

    /**
     * Chooses the icon and tint per repeat mode. Off and the default case show the plain repeat
     * icon in the inactive colour, one-track shows the repeat-one icon, and all-tracks shows the
     * plain icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            switch(mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the repeat mode on the service and on the local playlist, updates the indicator and
     * stores the mode. Each part is skipped when its target is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);

    }

    /**
     * Takes RingtoneManager type values 1, 2 and 4, not the request codes 1 to 3. Any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch(type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The same listener serves both buttons, so callers switch on the button index. Dismissing the
     * dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the caller says playing and the service holds this playlist. Playback
     * of another playlist therefore still shows play here. Both buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPause(boolean playing) {
        boolean showPause = playing && this.isPlaylistPlaying();
        if(playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);

        if(playButton != null)
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }

        if(pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);

        if(pauseButton != null)
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

    }

    /**
     * statusText keeps the last title even when the view is missing. It is saved to the bundle and
     * compared with the no_track text by the receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null)
            titleView = (TextView)this.findViewById(R.id.track_title);

        if(titleView != null)
            titleView.setText(title);

    }

    /**
     * The view is looked up lazily and cached. A missing view makes the call a no-op.
     */
    private void setTotalTime(String time) {
        if(totalTimeView == null)
            totalTimeView = (TextView)this.findViewById(R.id.time_total);

        if(totalTimeView != null)
            totalTimeView.setText(time);

    }

    /**
     * Also used by the blink and progress runnables, so the first tick may be the one that looks
     * up the view.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null)
            currentTimeView = (TextView)this.findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(time);

    }

    /**
     * Needed on API 23 and above before changing system sounds. The positive button opens the
     * system screen for this package. Its return lands in onActivityResult with code 50, which
     * resumes through setSoundWithPermission.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * If the refresh item does not exist yet, the request is deferred through showRefreshProgress.
     * Otherwise the action view (the spinner) is expanded right away.
     */
    private void showRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.showRefreshProgress = false;
        } else {
            this.showRefreshProgress = true;
        }

    }

    /**
     * Collapses the spinner if the item exists and clears any deferred request, so a later menu
     * rebuild will not restart it.
     */
    void hideRefreshSpinner() {
        if(this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);

        this.showRefreshProgress = false;
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. An empty expander
     * with this screen's id, modes and owner is placed in the manager's static holder before the
     * service starts. The manager reports back with PLAYLIST_EXPANDED or ERROR through
     * PlaylistManagerReceiver, which hides the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305619_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305619/playlist_788346_504518_305619";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio305619_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305619_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305619_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305619_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305619_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305619_playlist.json");
        // The manager is told to save the expanded list under the same file name that onCreate
        // later loads.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. It then scrolls back to
     * the row saved by saveScrollPosition, and on a fresh launch may start track 0.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305619));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(this.playlist);
            }

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                int index = settings.getInt("listIndex", 0);
                if(this.layoutManager != null)
                    this.layoutManager.scrollToPosition(index);
            }

            if(this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                // By Java precedence this is stopped OR (paused AND a different playlist). For
                // example, a service paused on another list starts track 0 here, while one paused
                // on this list, or playing anything, is left alone.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !same)
                    this.playTrack(0);

                this.pendingRefresh = false;
            }
        }

    }

    /**
     * Hands a newly loaded or expanded list to the service, first carrying over the service's
     * current track and state. If the service is playing some unrelated list, it is left
     * untouched.
     */
    private void syncPlaylist(Playlist list) {
        if(this.audioService != null && list != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list no longer matches our previous list, it is checked
                // against the new one. If that also differs, the method returns before
                // setPlaylist, so the service keeps its own playlist.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(list)) {
                        return;
                    }

                    // The service's stored index is trusted only if it points at the item really
                    // playing. Otherwise the item is found in the new list, first as the same item
                    // and then by URI, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if(item != null) {
                            index = list.indexOf(item);
                            if(index == -1) {
                                index = list.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range is ignored, and the list keeps its own
                    // current index.
                    if(list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }

                // Copies the live playback state, so rows and the saved state reflect whether the
                // service is playing, paused or stopped.
                list.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(list);
            // Playlists handed over here always start from index 0 on the service's side.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when the key is absent. The playlist,
     * service and OFF fallbacks are reached only when the preferences object is null. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null)
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as loadRepeatMode for the shuffle key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null)
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as with an empty or unlaid list, is stored
     * as 0. When a playlist exists, its playback state name and current index are stored beside it
     * in the activity's own preferences.
     */
    private void saveScrollPosition() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Marks the row current, then asks the service to play it through a start-service intent
     * carrying the index. Nothing happens without an adapter item or a bound service, though the
     * local current index has already moved.
     */
    private void playTrack(int index) {
        if(this.playlist != null)
            this.playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar refresh the title from the
            // service, since it sets the title only when titleView is null.
            this.titleView = null;
            // The play intent doubles as the bind intent. Binding after starting keeps the service
            // running once this screen unbinds.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Starts SetRingtoneService for the item at this row. It shows a toast instead when external
     * storage is not mounted, the playlist or item is missing, the item is a live stream, or a
     * ringtone is asked for on a device with no phone.
     */
    private void setAsSound(int position, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(this.hasPhone() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Also looks up the seek bar if needed, because onStop drops the cached one.
     */
    private void resetProgress() {
        if(this.seekBar == null)
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if(this.seekBar != null)
            this.seekBar.setProgress(0);

        this.setCurrentTime("0:00");
    }

    /**
     * Means the service holds the same playlist as this screen, not that audio is playing. Most
     * service commands and all receiver updates depend on it.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up again on every call because onStop clears the field. It is enabled
     * only while the service holds this playlist. Then its maximum is set to the duration,
     * position and labels are copied, the per-second updater starts if playing, and a user-drag
     * listener is attached.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set here only after playTrack or onStop dropped the cached
                    // view, so a fresh start shows the new track's text.
                    if(this.titleView == null)
                        this.setTrackTitle(this.audioService.getNowPlayingText());

                    int position = this.audioService.getPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    // The service reports -1 for an unknown duration, for example before
                    // preparation finishes, and the label shows 0:00.
                    if(duration != -1)
                        this.setTotalTime(TimeFormatter.format(duration));
                    else
                        this.setTotalTime("0:00");

                    // Started here and rescheduled by the updater itself until playback stops.
                    if(this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                } else {
                    this.seekBar.setProgress(0);
                }

                // Replaced on every call. Only user drags seek, and only while the service still
                // holds this playlist; the label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                this.updatePlayPause(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Writes the current list to the manager's static holder, then asks the manager to save it to
     * the playlist file. Its PLAYLIST_SAVED broadcast causes no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.action.SAVE", null, this, Audio305619_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305619_playlist.json");
        Audio305619_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Needs the time view to be cached already, otherwise nothing starts. The label is made
     * visible so blinking begins from the shown state.
     */
    private void startBlink() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the time label visible, so stopping mid-cycle never leaves it hidden.
     */
    private void stopBlink() {
        if(this.blinkTimer != null)
            this.blinkTimer.stop();

        if(this.currentTimeView != null)
            this.currentTimeView.setVisibility(View.VISIBLE);
    }

    private void updateModes() {
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 no special permission exists, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this):true;
    }

    /**
     * A value of -1 takes the active colour from the primary colour of the toolbar theme; any
     * other value is used as given. The inactive colour is derived from the active one when the
     * theme exists, and stays equal to it otherwise. Both colours are then applied to the control
     * bar.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                Context popup = ThemeUtils.getThemedContext(this, themeResId);
                activeColor = ThemeUtils.getPrimaryColor(popup);
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
        }

        ImageView view = (ImageView)this.findViewById(R.id.play);
        if(view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)this.findViewById(R.id.pause);
        if(view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)this.findViewById(R.id.track_title);
        if(text != null)
            text.setTextColor(activeColor);

        text = (TextView)this.findViewById(R.id.time_current);
        if(text != null)
            text.setTextColor(activeColor);

        view = (ImageView)this.findViewById(R.id.prev);
        if(view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)this.findViewById(R.id.next);
        if(view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        text = (TextView)this.findViewById(R.id.time_total);
        if(text != null)
            text.setTextColor(activeColor);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text for an item. For example, title "T", artist "A" and year "Y" give "T
     * (A, Y)", and a cacheable item then gets " " plus its URI. An item with no title falls back
     * to its URI. The result is wrapped in the listening_to string, so it is never empty even for
     * a null item.
     */
    private String listeningText(AudioItem item) {
        String title = "";
        if(item != null) {
            title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if(item.isCacheable()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else {
                String path = item.uri;
                if(path != null && path.length() > 0)
                    title = item.uri;
                else
                    title = "";
            }
        }

        return this.getString(R.string.listening_to, new Object[]{title});
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as those from a row with no adapter position, are ignored.
        if(position >= 0) {
            this.playTrack(position);
            eventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305619_activity_title);
        // Inflates the control bar into the stub's place, keeping the layout's own ids so the
        // findViewById calls below find the buttons.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null)
            this.playButton.setOnClickListener(this);

        if(this.pauseButton == null)
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);

        if(this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list keeps a fixed size, and its layout manager is kept so scroll positions can be
        // read and restored.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.colorIndex == -1)
            this.colorIndex = ColorResolver.resolve(this);

        boolean gettingTrackInfo = false;
        // Restores the info dialog text, the fetch in progress and the refresh flags. The keys
        // must match those in onSaveInstanceState, including "LastBad7Html".
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.trackInfoItem != null;
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null)
                this.setTrackTitle(this.statusText);

            this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingRefresh = savedInstanceState == null;
        // If the manager is already loading, a previous instance started it, and its result
        // arrives through the receiver registered in onStart. Otherwise an expandable list is
        // loaded from its saved file, and a fixed list is built here from the resource arrays and
        // shown at once.
        if(!Audio305619_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305619_track_types, R.array.Audio305619_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day is the maximum age passed to the manager for the saved
                // playlist file. It drops to 0 while the track info dialog is showing or being
                // fetched.
                long maxAgeMillisecs = !this.showingTrackInfo && !gettingTrackInfo?DateUtils.DAY_IN_MILLIS:0L;
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.action.LOAD", null, this, Audio305619_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305619_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                this.startService(intent);
            } else {
                // A fixed playlist needs no service round trip. Tracks come straight from the four
                // parallel resource arrays, and the stored modes are applied.
                Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(this);
                list.playlistId = "Audio305619/playlist_788346_504518_305619";
                list = list.addTracks(this, R.array.Audio305619_track_files, R.array.Audio305619_track_titles, R.array.Audio305619_track_descriptions, R.array.Audio305619_track_types);
                list.source = Playlist.PlaylistSource.AUTOMATIC;
                list.shuffleMode = this.loadShuffleMode();
                list.repeatMode = this.loadRepeatMode();
                list.ownerClassName = this.getClass().getName();
                this.playlist = list.build();
                this.refreshList();
            }
        } else {
            // On a fresh launch the flags are recomputed because nothing was restored. With saved
            // state the restored values stand.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305619_track_types, R.array.Audio305619_track_files);
            }

            if(Audio305619_PlaylistManager.isExpanding(this))
                this.showRefreshSpinner();
        }

        // Volume keys adjust the music stream while this screen is in front, not the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        // The rotation is recorded for later comparison.
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        this.applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio305619_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written back on every stop unless a save is already running.
        if(this.playlistExpandable && !Audio305619_PlaylistManager.isSaving(this))
            this.savePlaylist();

        if(this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // Unbinding also covers a bind that was only requested, matching the bindService call that
        // set bindRequested.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        // Each receiver registered in onStart is unregistered here and its field cleared, so the
        // next onStart registers a fresh one.
        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so onStart and updateSeekBar look them up again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action brings up the playback service with player type 0. The connection
            // callback then reconciles playlists.
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if(!this.cacheBound) {
            // The field takes the bind result, so a failed bind is retried on the next start.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Playback broadcasts drive the title, seek bar, blink and play/pause state through
        // AudioServiceReceiver.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null)
                this.registerReceiver(this.audioServiceReceiver, filter);
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null)
                this.registerReceiver(this.ringtoneReceiver, filter);
        }

        // The manager's load, save, expand and error results arrive here. A load started in
        // onCreate reports through this receiver.
        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null)
                this.registerReceiver(this.playlistReceiver, filter);
        }

        // Brings the seek bar up to date at once when the service was already bound from an
        // earlier start.
        this.updateSeekBar();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int background, int bodyText) {
        // A background of -1 leaves the control bar colour unchanged. The body text colour is
        // always passed on, and -1 there means take it from the theme.
        if(background != -1) {
            this.toolbarColor = background;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }

        this.applyToolbarColor(bodyText);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog at save time, because it is not tracked
        // as the user scrolls.
        if(this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.infoArtist);
        savedInstanceState.putString("TrackInfoYear", this.infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause lets refreshList restore the row on the next creation.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // Hands this playlist to the service and starts the current row, or row 0 when there
            // is no playlist.
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null)
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            } else if(id == R.id.stop) {
                if(this.audioService != null)
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            } else if(id == R.id.prev) {
                // When the service holds this playlist it changes track. Otherwise only the local
                // current row moves, and the list is redrawn to show it.
                if(this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles based on the stored mode, not the local playlist, so the button always
                // matches the indicator.
                if(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = this.loadRepeatMode();
                switch(mode) {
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

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsSound.
            if(this.ringtoneEnabled && this.hasPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if(this.notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if(this.alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if(this.shareContextEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Shuffle items leave handled false, so the superclass also receives them. Repeat items
        // count as handled only when a playlist exists.
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the list is rebuilt by expansion.
                this.saveScrollPosition();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // The share text prefers the service's track title, skipping the no_track
                // placeholder, plus the path for remote items. It then falls back to the local
                // current track, and finally to the activity title.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                        message = this.getString(R.string.listening_to, new Object[]{title});

                    AudioItem current = this.audioService.getCurrentItem();
                    if(current != null && current.isCacheable()) {
                        if(message.length() > 0)
                            message = message + " ";

                        message = message + current.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.listeningText(this.playlist.getCurrentItem());
                }

                if(message.length() == 0)
                    message = this.getString(R.string.listening_to, new Object[]{this.getString(R.string.Audio305619_activity_title)});

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(intent);
                handled = true;
                break;
            // The menu path passes no message, so no toast appears.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items to match the stored modes each time the menu opens, so changes
        // from the buttons show up in the menu.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if(shuffleModeMenu != null) {
                MenuItem item = shuffleModeMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if(repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int menuId;
                switch(repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                }

                MenuItem item = repeatModeMenu.findItem(menuId);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If the permission is now held, the
        // pending sound request continues to the storage-permission step; otherwise it is dropped.
        if(requestCode == 50)
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingPosition != -1)
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingPosition);
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty grantResults array counts as refused.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the row index set in onCreateTrackContextMenu, and -1 goes to the
        // superclass.
        int position = item.getItemId();
        if(position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    // Setting a sound takes two steps: write-settings permission first, then the
                    // storage permission inside setSoundWithPermission.
                    if(this.ringtoneEnabled)
                        if(this.canWriteSettings())
                            this.setSoundWithPermission(1, position);
                        else
                            this.requestWriteSettings(1, position);
                    break;
                case 2:
                    if(this.notificationEnabled)
                        if(this.canWriteSettings())
                            this.setSoundWithPermission(2, position);
                        else
                            this.requestWriteSettings(2, position);
                    break;
                case 3:
                    if(this.alarmEnabled)
                        if(this.canWriteSettings())
                            this.setSoundWithPermission(3, position);
                        else
                            this.requestWriteSettings(3, position);
                    break;
                case 4:
                    // Shares the listening text for the chosen row. The colorIndex fallback
                    // applies only when that text is empty.
                    if(this.shareContextEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(position);
                            if(selected != null) {
                                String message = this.listeningText(selected);
                                if(message.length() == 0)
                                    message = this.getString(R.string.listening_to, new Object[]{ColorResolver.resolve(this, this.colorIndex)});

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null)
                            this.startActivity(shareIntent);
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if(selected != null) {
                            selected.type.isLiveStream();
                            // Showing dialog 3 triggers onPrepareDialog, which starts the fetch
                            // for trackInfoItem.
                            this.trackInfoItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Downloads only cacheable, non-live items. It uses the bound cache service
                    // when it can, and otherwise starts the service with a DOWNLOAD intent; this
                    // group requests auto-play and group 12 does not.
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if(selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.downloadItem(selected.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            eventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if(selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.downloadItem(selected.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service. Without one, nothing happens.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if(selected != null)
                            this.cacheService.cancelDownload(selected.uri);
                    }
                    break;
                case 14:
                    this.playTrack(position);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(position);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop, groups 16 and 17, act only when the row is the current one
                    // in the playlist the service is playing.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restarts the current track at 0 and resets its cached size. For any other
                    // row only the cached size is reset, which needs the cache service. The list
                    // is redrawn only if something changed.
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null)
                                this.cacheService.setItemSize(this.playlist.getUri(position), 0);

                            changed = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy, through the bound service or a DELETE intent.
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if(selected != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteItem(selected.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selected.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track info dialog, whose dismissal clears showingTrackInfo. Id 3 is the
        // indeterminate progress dialog, whose cancel stops the fetch and removes it. The inflated
        // info view is kept for onPrepareDialog and onSaveInstanceState.
        switch(id) {
            case 2:
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Removing the dialog, not just dismissing it, makes the next request
                        // build a fresh one.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareMenuEnabled keeps the share action always on the toolbar. When it is false, the
        // item is removed from the menu.
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured for the spinner, and a spinner request saved before the
        // menu existed is replayed now.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.showRefreshProgress) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * For id 2 the info dialog is filled from the stored fields. For id 3 the background fetch
     * starts; its callbacks later swap the progress dialog for the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.infoView != null) {
                TextView titleText = (TextView)this.infoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    if(this.infoTitle != null && this.infoTitle.length() > 0)
                        titleText.setText(this.infoTitle);
                    else
                        titleText.setText(this.getString(R.string.track_has_no_title));
                }

                View heading = this.infoView.findViewById(R.id.artist_heading);
                View line = this.infoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.infoView.findViewById(R.id.artist_text);
                // Each optional section, artist here and album, year, status and description
                // below, shows its heading, divider and text only when its field is non-empty, and
                // hides all three otherwise.
                if(this.infoArtist != null && this.infoArtist.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(text != null) {
                        text.setText(this.infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                heading = this.infoView.findViewById(R.id.album_heading);
                line = this.infoView.findViewById(R.id.album_line);
                text = (TextView)this.infoView.findViewById(R.id.album_text);
                if(this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(text != null) {
                        text.setText(this.infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                heading = this.infoView.findViewById(R.id.year_heading);
                line = this.infoView.findViewById(R.id.year_line);
                text = (TextView)this.infoView.findViewById(R.id.year_text);
                if(this.infoYear != null && this.infoYear.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(text != null) {
                        text.setText(this.infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                heading = this.infoView.findViewById(R.id.shoutcast_heading);
                line = this.infoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
                if(this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(text != null) {
                        text.setText(this.infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                heading = this.infoView.findViewById(R.id.description_heading);
                line = this.infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.infoView.findViewById(R.id.description_text);
                if(this.infoDescription != null && this.infoDescription.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the text has a
                        // height. Scrolling at once would clamp to 0.
                        if(scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.trackInfoItem;
            if(item != null) {
                // Live streams are queried only if their URI is not the one that last returned
                // nothing; otherwise empty metadata is shown straight away.
                if(item.type.isLiveStream()) {
                    if(this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305619TrackCallback(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoListener listener = new Audio305619TrackInfoListener(this, item);
                    // Asset tracks are opened from the app assets, prefixed with the playlist
                    // folder when one is set. For example, folder "audio" and URI "a.mp3" give
                    // "audio/a.mp3".
                    if(item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = task;

                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null)
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio305619.this, getString(R.string.could_not_get_track_info, new Object[]{item.title}), Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        // Any other item is read from its URI by the remote task.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                // No item to describe, for example when the dialog is re-prepared without a
                // restored item, so the progress dialog is removed with a generic message.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio305619.this, getString(R.string.could_not_get_track_info_unknown), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so its callback cannot reach this finished activity.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.stopBlink();
        this.audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private static String eventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the local one,
     * gets the stored modes, is synced to the service, shown and re-tinted. A failed load falls
     * back to expanding, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistPlaying = true;
            String action = intent.getAction();
            Playlist loaded;
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // By precedence this is false when there is no service, or when the service holds
                // a different non-null playlist. A service with no playlist still counts as
                // playing this list.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    playlistPlaying = false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The list comes from the manager's static holder, which is filled before the
                // broadcast; the intent carries no list.
                loaded = Audio305619_PlaylistManager.getPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    // The stored modes override the modes saved inside the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModes();
                    // Writes the list back at once, refreshing the saved file after the state
                    // sync.
                    savePlaylist();
                    // playlistPlaying is true here only with a non-null service, so the calls
                    // below need no null check.
                    if(playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused service on this list means the time label should be steady.
                    if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        stopBlink();
                }
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    playlistPlaying = false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                loaded = Audio305619_PlaylistManager.getPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModes();
                    if(playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws on unknown
                // names. Only ERROR_EXPANDING needs action, to stop the refresh spinner.
                String tmpStatus = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if(tmpStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(tmpStatus);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Brings the cache service's per-item flags in line with the playlist and current playback off
     * the UI thread. It clears the complete flag when the file is not kept, starts queued
     * downloads, and moves playing flags to the current item. It returns whether anything changed,
     * so the UI thread redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305619 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if(this.audio.playlist != null && this.audio.cacheService != null) {
                // Read once per run, so a preference change mid-run takes effect on the next run.
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if(this.audio.audioService != null) {
                    boolean playingPlaylist = this.audio.playlist.isSameAs(this.audio.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used, so no row
                    // matches as playing.
                    AudioItem nowPlaying = playingPlaylist?this.audio.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.audio.playlist.size();

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem track = this.audio.playlist.getItem(index);
                        if(track != null) {
                            String path = track.uri;
                            boolean playingItem = track.isSameAs(nowPlaying);
                            if(this.audio.cacheService.containsItem(path)) {
                                CacheItem cacheItem = this.audio.cacheService.getCacheItem(path);
                                // Complete stays set only when auto-delete is on and the file
                                // exists; otherwise the item is marked incomplete.
                                if(cacheItem.complete && !(autoDelete && this.audio.hasFile(path))) {
                                    this.audio.cacheService.setItemComplete(path, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the track is cacheable and not live.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isCacheable() && !track.type.isLiveStream()) {
                                        this.audio.cacheService.downloadItem(track.uri, false, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !playingItem)) {
                                    this.audio.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets streaming or playing while audio plays, or
                            // paused while paused. A stopped service leaves its flag as it is.
                            if(playingPlaylist && playingItem) {
                                if(this.audio.audioService.isPlaying()) {
                                    if(this.audio.audioService.isStreaming()) {
                                        this.audio.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.audio.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(this.audio.audioService.isPaused()) {
                                    this.audio.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the complete flags are checked.
                    int count = this.audio.playlist.size();

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem track = this.audio.playlist.getItem(index);
                        if(track != null) {
                            String path = track.uri;
                            if(this.audio.cacheService.containsItem(path) && this.audio.cacheService.getCacheItem(path).complete && !(autoDelete && this.audio.hasFile(path))) {
                                this.audio.cacheService.setItemComplete(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if(this.audio.playlist != null) {
                    AudioCacheService service = this.audio.cacheService;
                }
                changed = false;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled run, an unchanged cache or a missing list view skips the redraw.
            if(!this.isCancelled() && changed.booleanValue() && this.audio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds some other playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlaylistPlaying()) {
                if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or unknown.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Preparing shows the new title, switches to pause, resets progress and
                        // blinks the time until playback starts.
                        case Preparing:
                            if(audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPause(true);
                            startBlink();
                            if(seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            break;
                        // Stopped resets progress and blinks. A real track title is blanked, while
                        // the no_track placeholder is kept.
                        case Stopped:
                            resetProgress();
                            updatePlayPause(false);
                            startBlink();
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPause(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPause(false);
                            stopBlink();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so the current row's indicator follows
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Text arriving while stopped
                    // over a real title is blanked, so a stopped player shows no stale title.
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }
}
