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

public class Audio306000 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the parent screen,
     * passing this activity and the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean firstRun = true;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Rotation of the default display as read at the end of onCreate; -1 until that point.
     */
    private int lastRotation = -1;
    /**
     * -1 means not yet resolved. onCreate fills it once through ColorResolver.resolve(this), and
     * the context-menu share action passes it back to ColorResolver.resolve when it needs a
     * fallback name.
     */
    int fallbackSourceIndex = -1;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state and put back into the
     * title view on recreation, and the receiver compares it with the no_track string before it
     * blanks the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True from a successful bindService in onStart until onStop or a disconnect; onStart binds
     * only while it is false.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) kept while the user goes through
     * the settings screen or the permission dialogs; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a system sound; it is set and cleared together
     * with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time onStart runs; the constructor's STREAM value only
     * lasts until then.
     */
    private PlayerType playerType;
    private Toast toast;
    private View trackInfoView;
    private CacheLoader cacheHelper;
    /**
     * Background lookup behind the "getting track info" dialog (id 3). The field lets that
     * dialog's cancel listener and onDestroy cancel the task, and showTrackInfo clears it when a
     * result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Title shown in the info dialog. This field and the artist, album, year, stream and
     * description fields below are read by onPrepareDialog, and a null or empty value hides that
     * whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onSaveInstanceState stores it under "GettingTrackInfo" so
     * that a recreated screen starts the lookup again; showTrackInfo clears it once the dialog can
     * be filled.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the info dialog. It is saved with the instance state and applied again
     * after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose lookup produced no metadata. isNewHtml compares against
     * it, so a second info request for the same stream opens the dialog at once without a new
     * network lookup.
     */
    volatile String lastSeenHtml;
    /**
     * True when the track arrays need the playlist manager. It picks between loading through that
     * service and building the list in place, and it drives the save in onStop and the ad refresh
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * checks it and starts the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for an expandable playlist
     * and is carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True only on a fresh creation with no saved state. The first place that has both a playlist
     * and a bound service may play track 0, and then clears this flag so it happens once.
     */
    private boolean startupPending;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * True from bindService until onStop. Together with serviceBound it stops onStart from binding
     * twice while a connection is still pending.
     */
    private boolean serviceBindRequested;
    /**
     * Chooses between showing share as a toolbar action and removing it from the menu.
     */
    private boolean shareAsAction;
    /**
     * With the three flags below, gates the sound and share entries of the track context menu and
     * the handling of those entries when chosen.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    protected RecyclerView recyclerView;
    /**
     * Last non-default main color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for the transport buttons, the title and the time labels, and for the shuffle and
     * repeat indicators when their mode is on; applyToolbarColors sets it.
     */
    private int highlightColor;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarColors
     * derives it from highlightColor.
     */
    private int dimColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * True while the info dialog is meant to be open. Its buttons clear it, it is saved with the
     * instance state, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Audio306000.CacheSyncTask cacheSyncTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Visibility the next blink tick will apply to the elapsed-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that builds the activity, so the runnables posted to
     * it run on that thread.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinker;
    /**
     * Refresh item of the current options menu, or null before the menu exists or when the refresh
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Polls the player while it plays; built in the constructor.
     */
    private Runnable progressUpdater;

    public Audio306000() {
        // Default values for a new screen; the four context-menu features and the share action all
        // start enabled.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.highlightColor = -536870913;
        this.dimColor = -536870913;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareAsAction = true;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        // Toggles the elapsed time view to make it blink while playback is paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Audio306000.this.currentTimeView != null) {
                    // Each tick shows the label when the flag is set and hides it otherwise, then
                    // flips the flag, so two ticks make one full on-off cycle.
                    if(Audio306000.this.blinkVisible) {
                        Audio306000.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio306000.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio306000.this.blinkVisible = !Audio306000.this.blinkVisible;
                }

            }
        });
        // Connection to AudioService. On connect it stores the service, syncs the controls and
        // reconciles the service's playlist with this screen's playlist.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to ServiceBinder and the service object is read from it; any
                // other binder type would throw ClassCastException here.
                Audio306000.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                Audio306000.this.serviceBound = true;
                // Brings the seek bar, times, title and buttons in line with the service as soon
                // as it is reachable.
                Audio306000.this.updateSeekBar();
                AudioService.PlaybackState state = Audio306000.this.audioService.getState();
                if(state == AudioService.PlaybackState.Paused && Audio306000.this.blinker != null) {
                    Audio306000.this.blinker.start();
                }

                if(Audio306000.this.playlist != null && Audio306000.this.audioService != null) {
                    Playlist servicePlaylist = Audio306000.this.audioService.getPlaylist();
                    // A service with no tracks is given this screen's playlist with auto-play off,
                    // so binding by itself starts no sound.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio306000.this.audioService.setPlaylist(Audio306000.this.playlist);
                        Audio306000.this.audioService.startIndex = 0;
                        Audio306000.this.audioService.setAutoPlay(false);
                    } else if(Audio306000.this.playlist.isSameAs(servicePlaylist)) {
                        Audio306000.this.playlist = servicePlaylist;
                        Audio306000.this.audioService.startIndex = 0;
                        Audio306000.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio306000.this.recyclerView.getAdapter();
                        if(playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Fresh-start auto-play happens only once the playlist exists. If the playlist
                    // is still loading, updateRecyclerAdapter takes over this step.
                    // As there, a service playing or paused on this same playlist is left alone.
                    if(Audio306000.this.startupPending) {
                        if(Audio306000.this.audioService.isStopped() || !Audio306000.this.playlist.isSameAs(Audio306000.this.audioService.getPlaylist())) {
                            Audio306000.this.playTrack(0);
                        }
                        // Cleared whether or not a track was started, so a later reconnect never
                        // auto-plays again.
                        Audio306000.this.startupPending = false;
                    }
                }

                // The indicators follow the modes stored in preferences, not the service's own
                // fields.
                Audio306000.this.updateShuffleIndicator(Audio306000.this.loadShuffleMode());
                Audio306000.this.updateRepeatIndicator(Audio306000.this.loadRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps the old reference until onDestroy.
                Audio306000.this.serviceBound = false;
            }
        };
        // Connection to AudioCacheService, used by the context-menu cache actions and by
        // CacheSyncTask.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Audio306000.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Audio306000.this.cacheBound = true;
                // The cache file name is passed on every connect, so a rebind after onStop selects
                // this screen's cache again.
                Audio306000.this.cacheService.switchCache("Audio306000_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio306000.this.cacheBound = false;
                Audio306000.this.cacheService = null;
                // All three references go together so that no caller reaches a service that is
                // gone through a stale helper.
                Audio306000.this.cacheHelper = null;
            }
        };
        // Runs once a second while the player plays. It reposts itself only when isPlaying holds,
        // so a pause ends the loop, and updateSeekBar has to post it again later.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio306000.this.audioService != null) {
                    if(Audio306000.this.seekBar != null) {
                        int i = Audio306000.this.audioService.getPosition();
                        // A position of -1 means the service has none; the label then shows 0:00.
                        if(i != -1) {
                            Audio306000.this.seekBar.setProgress(i);
                            String seekTime = TimeFormatter.format(i);
                            Audio306000.this.setCurrentTime(seekTime);
                        } else {
                            Audio306000.this.seekBar.setProgress(i);
                            Audio306000.this.setCurrentTime("0:00");
                        }

                        if(Audio306000.this.audioService.isPlaying()) {
                            Audio306000.this.seekBar.postDelayed(Audio306000.this.progressUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * True only for a non-null uri that differs from lastSeenHtml. A live item with a null uri
     * therefore never starts a lookup and goes straight to the empty result.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastSeenHtml);
    }

    /**
     * Receives a lookup result and turns it into the info dialog. Task and item are cleared first,
     * so the lookup counts as finished and onSaveInstanceState no longer stores an item to fetch
     * again. The dialog work is posted to handler, so it runs on the activity's thread whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final TrackMetadata shoutcastResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds it again and onPrepareDialog starts a new lookup.
                    Audio306000.this.removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    // A result that is the TrackMetadata.empty() object is treated like null: item
                    // title only, and no stream section.
                    if (shoutcastResult != null && shoutcastResult != TrackMetadata.empty()) {
                        if (shoutcastResult.getSongTitle().length() > 0) {
                            // With item title T and song title S, the title reads T, a blank line,
                            // then S; an empty song title leaves just T.
                            Audio306000.this.trackInfoTitle = trackInfoItem.title + eol + eol + shoutcastResult.getSongTitle();
                        } else {
                            Audio306000.this.trackInfoTitle = trackInfoItem.title;
                        }

                        // A non-zero status picks the online text. Current and unique listeners,
                        // peak, maximum and bitrate follow, each on its own line built from a
                        // format string.
                        Audio306000.this.trackInfoShoutcast = (shoutcastResult.status != 0 ? Audio306000.this.getString(R.string.metadata_status_online) : Audio306000.this.getString(R.string.metadata_status_offline)) + eol + Audio306000.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastResult.currentListeners), Integer.valueOf(shoutcastResult.uniqueListeners)}) + eol + Audio306000.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastResult.peakListeners)}) + eol + Audio306000.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastResult.maxListeners)}) + eol + Audio306000.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastResult.bitrate)});
                    } else {
                        Audio306000.this.trackInfoTitle = trackInfoItem.title;
                        Audio306000.this.trackInfoShoutcast = "";
                    }

                    // These three are cleared each time, because this path never fills artist,
                    // album or year.
                    Audio306000.this.trackInfoArtist = "";
                    Audio306000.this.trackInfoAlbum = "";
                    Audio306000.this.trackInfoYear = "";
                    Audio306000.this.trackInfoDescription = trackInfoItem.description;
                    // A new result always opens scrolled to the top; only a restored dialog keeps
                    // its old scroll.
                    Audio306000.this.trackInfoScrollY = 0;
                    Audio306000.this.showingTrackInfo = true;
                    // The first call builds dialog 2 through onCreateDialog, and every call runs
                    // onPrepareDialog, which copies the fields above into the views.
                    Audio306000.this.showDialog(2);
                    // A live stream that yielded no metadata is remembered here, so the next
                    // request for the same uri skips the lookup through isNewHtml.
                    if((shoutcastResult == null || shoutcastResult == TrackMetadata.empty()) && trackInfoItem.type.isLiveStream() && Audio306000.this.isNewHtml(trackInfoItem.uri)) {
                        Audio306000.this.lastSeenHtml = trackInfoItem.uri;
                    }
                }
            });
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Decides reachability through the shared parentChecker with this activity and the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio306000_activity_title);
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
        // Class names for the parent screens come from the activity_000_classes array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        // With shareAsAction the share item is always shown on the toolbar with the share icon;
        // otherwise it is taken out of the menu entirely.
        if(this.shareAsAction) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist. A spinner requested before the
        // menu existed is started now, through startProgressWhenReady.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        if(item != null) {
            submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode mode = this.loadShuffleMode();
                int modeItemId;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItemId = R.id.shuffle_mode_off;
                } else {
                    modeItemId = R.id.shuffle_mode_on;
                }

                MenuItem modeItem = submenu.findItem(modeItemId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode mode = this.loadRepeatMode();
                int modeItemId;
                // Each repeat mode checks its own entry, and an unknown mode falls back to "off".
                switch(mode) {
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
                }

                MenuItem modeItem = submenu.findItem(modeItemId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh stores the list position and player state, then asks the playlist
                // manager to rebuild the playlist from the track arrays and starts the spinner.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries count as handled only when a playlist exists; without one
                // they fall through to the superclass.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            // Share text is chosen in this order: the service's now-playing text followed by the
            // current item's uri; else the playlist's current item through describeTrack; else the
            // screen title inside the listening_to template. For example, now-playing text N and
            // uri U give the listening_to text for N, a space, then U.
            case R.id.share:
                String shareText = "";
                AudioItem currentItem;
                String desc;
                if(this.audioService != null && this.audioService.hasTrack()) {
                    desc = this.audioService.getNowPlayingText();
                    // Text that equals the no_track string is not shared; only a real track name
                    // is used.
                    if(desc != null && desc.length() > 0 && !desc.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{desc});
                    }

                    currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUrl()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentItem = this.playlist.getCurrentItem();
                    shareText = this.describeTrack(currentItem);
                }

                if(shareText.length() == 0) {
                    desc = this.getString(R.string.Audio306000_activity_title);
                    shareText = this.getString(R.string.listening_to, new Object[]{desc});
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is sent as an intent to the service's own class with its stop action;
                // nothing is sent when the service was never bound.
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read their child views from it.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing with OK or by cancelling clears the flag, so the dialog is not
                        // restored after recreation.
                        Audio306000.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio306000.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next request starts clean.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio306000.this.trackInfoTask != null) {
                            Audio306000.this.trackInfoTask.cancel(true);
                            Audio306000.this.trackInfoTask = null;
                            Audio306000.this.trackInfoItem = null;
                            Audio306000.this.removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Dialog 2 is filled only while showingTrackInfo holds and its view exists.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a divider line and a text. All three are shown when
                // the field has text and set to GONE when it is null or empty, so missing data
                // leaves no gap. The album, year, stream and description sections follow the same
                // rule.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // The stream section is empty for every item that is not a live stream with
                // metadata, so it stays hidden for ordinary tracks.
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio306000.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3: a live stream is looked up by uri, an asset through its file descriptor
            // and any other item by its uri, and each result ends in showTrackInfo.
            final AudioItem gti = this.trackInfoItem;
            if(gti != null) {
                if(gti.type.isLiveStream()) {
                    // A stream uri already known to have no metadata skips the network and fills
                    // the dialog at once with the empty result.
                    if(this.isNewHtml(gti.uri)) {
                        this.trackInfoItem = gti;
                        StreamTrackInfoTask remoteInfoTask = new StreamTrackInfoTask(new Audio306000TrackCallback(this, gti));
                        // The task is kept in trackInfoTask so that the dialog's cancel and
                        // onDestroy can stop it.
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{gti.uri});
                    } else {
                        this.showTrackInfo(gti, TrackMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = gti;
                    TrackInfoListener trackInfoListener = new Audio306000TrackInfoListener(this, gti);
                    if(gti.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String path = gti.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is the playlist folder joined to the item uri: folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3". With no playlist, a null
                            // folder or an empty folder the uri is used alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio306000.this.showTrackInfo(gti, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask localInfoTask = new RemoteTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = localInfoTask;
                        localInfoTask.execute(new String[]{gti.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio306000.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on a return to the screen only for an expandable playlist.
        if(this.playlistExpandable) {
            AdManager.refresh();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on every start, so a changed preference applies
        // after returning to the screen.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding is requested once. serviceBindRequested covers the gap before
        // onServiceConnected, and the START action carries player type 0.
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if(!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start and stop pair registers exactly once.
        if(this.audioReceiver == null) {
            IntentFilter audioReceiverFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            audioReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = this.new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                // This receiver gets the player's state, now-playing text, position, track and
                // error broadcasts.
                this.registerReceiver(this.audioReceiver, audioReceiverFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                // This receiver gets the broadcasts for a sound that was set and for a failure to
                // set it.
                this.registerReceiver(this.ringtoneReceiver, ringtoneReceiverFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                // This receiver gets the manager's loaded, not-loaded, saved, expanded and error
                // broadcasts for this screen's playlist.
                this.registerReceiver(this.playlistReceiver, playlistReceiverFilter);
            }
        }

        // Refreshes the controls with whatever service reference is held now; the connection
        // callback refreshes them again once the bind completes.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back on every stop unless the manager is already
        // saving.
        if(this.playlistExpandable && !Audio306000_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding follows a requested bind too, not just a completed one, since bindService was
        // called in both cases.
        if(this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping titleView makes the next updateSeekBar write the title from the service,
        // because it sets the title only while this field is null.
        this.titleView = null;
        this.seekBar = null;
        // onServiceConnected starts the blinking again after the next bind when playback is paused.
        if(this.blinker != null) {
            this.blinker.stop();
        }

        // The label is forced visible in case the blinking stopped halfway through a cycle.
        if(this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        this.stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An unfinished lookup is stored so that onCreate sets fetchHtmlInfo and the lookup can
        // run again.
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastSeenHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise any
        // earlier value of trackInfoScrollY stays unsaved.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are stored on every pause, so updateRecyclerAdapter
        // can scroll back to the same row later.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio306000_activity_title);
        // The music controls are inflated from a stub into the layout.
        ViewStub controls = (ViewStub)this.findViewById(R.id.music_controls);
        if(controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub, which lets onToolbarSwatchReady find it as music_controls.
            controls.setInflatedId(View.NO_ID);
            if(controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The activity listens to every transport and indicator button; each is wired only if the
        // layout has it.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The list's size does not change with its content, so the list skips a full relayout on
        // data changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.fallbackSourceIndex == -1) {
            this.fallbackSourceIndex = ColorResolver.resolve(this);
        }

        // Becomes true when recreation interrupted a lookup; it makes the playlist load below
        // ignore the cached copy.
        boolean fetchHtmlInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastSeenHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                fetchHtmlInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before any service is bound.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play may happen only when there is no saved state, not after a rotation.
        this.startupPending = savedInstanceState == null;
        // When the manager is already loading, no second request is sent; the screen waits for its
        // broadcast.
        if(!Audio306000_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio306000_track_types, R.array.Audio306000_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // A cached playlist younger than one day is reused unless track info is being restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if(this.showingTrackInfo || fetchHtmlInfo) {
                    maxAge = 0L;
                }

                // The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, and the
                // receiver answers the latter by asking for an expansion.
                Intent loadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.action.LOAD", null, this, Audio306000_PlaylistManager.class);
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio306000_playlist.json");
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // This playlist id must stay identical to the one in expandPlaylist. Playlists
                // are matched by id throughout this class.
                playlistExpander.playlistId = "Audio306000/playlist_788346_504518_306000";
                // The four arrays run in parallel: entry i of files, titles, descriptions and
                // types together describe track i.
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio306000_track_files, R.array.Audio306000_track_titles, R.array.Audio306000_track_descriptions, R.array.Audio306000_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.loadShuffleMode();
                resourceExpander.repeatMode = this.loadRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                // Puts the new playlist into the list; if the service happens to be bound already,
                // this is also where the startup auto-play runs.
                this.updateRecyclerAdapter();
            }
        } else {
            // During a load that is already running, only a fresh creation computes the flags
            // again; a restored screen keeps its saved ones.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio306000_track_types, R.array.Audio306000_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The spinner is shown while the manager is still expanding, so the user sees that
            // work goes on.
            if(Audio306000_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        // The default display's rotation is stored in lastRotation.
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the highlight from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * -1 takes the highlight from the toolbar theme's primary color; any other value is used as it
     * is. The dim color is the theme's secondary color worked out from the highlight, or the
     * highlight itself when no toolbar theme resolves. The transport buttons, title and times get
     * the highlight, while the shuffle and repeat indicators get the dim tint until
     * updateShuffleIndicator or updateRepeatIndicator tints them again.
     */
    private void applyToolbarColors(int newHighlightColor) {
        if(newHighlightColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the toolbar_theme attribute is not set, and the highlight
            // then keeps its previous value.
            if(toolbarThemeResId != 0) {
                this.highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.highlightColor = newHighlightColor;
        }

        this.dimColor = this.highlightColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            this.dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.highlightColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)this.findViewById(R.id.track_title);
        if(titleTextView != null) {
            titleTextView.setTextColor(this.highlightColor);
        }

        TextView currentTextView = (TextView)this.findViewById(R.id.time_current);
        if(currentTextView != null) {
            currentTextView.setTextColor(this.highlightColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTextView = (TextView)this.findViewById(R.id.time_total);
        if(totalTextView != null) {
            totalTextView.setTextColor(this.highlightColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int contentColor) {
        if(mainColor != -1) {
            this.toolbarColor = mainColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(contentColor);
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent input = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Playback starts at the playlist's current index, or at 0 when there is no
                    // playlist; a current index of 3 sends 3.
                    input.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    input.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    this.startService(input);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // When the service does not hold this playlist, only the highlighted row moves and
                // no sound starts.
                if(this.isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a short
                // toast.
                if(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = this.loadRepeatMode();
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, with a toast for each step.
                switch(currentRepeatMode) {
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
    public final void onItemClick(int index) {
        // Negative positions, such as the -1 a list reports for a row without a position, are
        // ignored.
        if(index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Always returns "audio_event", the lower-cased "Audio" plus a suffix.
     */
    private static String getEventName() {
        String eventCode = "Audio";
        return eventCode.toLowerCase() + "_event";
    }

    /**
     * Selects the track and tells the service to play it. The item is fetched through the adapter,
     * so nothing is sent when the list has no adapter yet or the index is outside it.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            // Auto-play is switched off and the track index goes in the play intent.
            this.audioService.setAutoPlay(false);
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            this.startService(i);
            // The title is written again from the service on the next updateSeekBar.
            this.titleView = null;
            // Without a bound service the same play intent is also used to bind, and the
            // connection callback refreshes the controls; a bound service refreshes them here.
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(i, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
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

            // The ringtone entry is offered only on devices that report telephony.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if(index != -1) {
            switch(item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 set the track as a sound. When the app may already write
                    // system settings it goes straight to the storage-permission step; otherwise
                    // the user is first asked to grant that right.
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForSound(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForSound(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForSound(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        Intent outText = null;
                        if(this.playlist != null) {
                            AudioItem clip = this.playlist.getItem(index);
                            if(clip != null) {
                                String text = this.describeTrack(clip);
                                if(text.length() == 0) {
                                    // The fallback name for the share text comes from
                                    // ColorResolver with the index resolved in onCreate.
                                    String sourceName = ColorResolver.resolve(this, this.fallbackSourceIndex);
                                    text = this.getString(R.string.listening_to, new Object[]{sourceName});
                                }

                                outText = new Intent("android.intent.action.SEND");
                                outText.setType("text/plain");
                                outText.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(outText != null) {
                            this.startActivity(outText);
                        }
                    }
                    break;
                case 6:
                    // The info entry stores the item and shows dialog 3; its onPrepareDialog
                    // starts the lookup.
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null && (audioItem.type.isLiveStream() || true)) {
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Only cacheable items that are not live streams are downloaded; this
                        // group asks for auto-play after the download.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Same download as group 11, but without auto-play.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        Playlist servicePlaylist = this.audioService.getPlaylist();
                        // Pause is sent only when the service holds this playlist and the chosen
                        // row is its current track.
                        if(this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(index)) {
                            handled = true;
                        }

                        if(handled) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        Playlist servicePlaylist = this.audioService.getPlaylist();
                        // Stop follows the same rule: only for the current track of this playlist.
                        if(this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(index)) {
                            handled = true;
                        }

                        if(handled) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        Playlist servicePlaylist = this.audioService.getPlaylist();
                        // Restart: for the current track the service seeks to 0. In every case a
                        // bound cache service resets the item's stored size to 0, and the rows are
                        // redrawn when either step ran.
                        if(this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(index)) {
                            handled = true;
                        }

                        RecyclerView.Adapter adapter;
                        if(handled) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(index), 0);
                            }

                            handled = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(index), 0);
                            handled = true;
                        }

                        if(handled) {
                            adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            // Delete goes to the bound cache service, or as a DELETE intent with
                            // the uri when the service is not bound.
                            if(this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // An unknown group returns straight away, so it skips the handled flag set
                    // below.
                    return super.onContextItemSelected(item);
            }

            // Every known group counts as handled, even when its checks let nothing happen.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Despite its name this checks only that the service holds a playlist isSameAs this one,
     * whatever its play state; callers use it to decide whether commands go to the service.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean showStop = this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
        return showStop;
    }

    /**
     * Label for a sound type in messages. Callers pass 1, 2 or 4, because request code 3 is turned
     * into type 4 first; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch(type) {
            case 1:
                result = this.getString(R.string.ringtone);
                break;
            case 2:
                result = this.getString(R.string.notification_sound);
                break;
            case 4:
                result = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the result is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The pending code and index survive the trip to the system settings screen. Positive
     * opens that screen with request code 50; negative, other buttons or cancel clear the
     * pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // showConfirmDialog attaches this one listener to both buttons, so the switch on which
        // tells OK from Cancel.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio306000.this.pendingRequestCode = -1;
                        Audio306000.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        Audio306000.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio306000.this.pendingRequestCode = -1;
                        Audio306000.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio306000.this.pendingRequestCode = -1;
                Audio306000.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Both values must still be set; a pair cleared in the meantime means nothing
                // happens.
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionForSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pair, then either acts at once when storage permission is already granted, or
     * asks for it. The sound code doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was meant.
     */
    private void requestStoragePermissionForSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog explains it first; OK then
            // asks for the permission with the stored code, and any other answer clears the pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio306000.this.pendingRequestCode = -1;
                                Audio306000.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio306000.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio306000.this.pendingRequestCode);
                                break;
                            default:
                                Audio306000.this.pendingRequestCode = -1;
                                Audio306000.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio306000.this.pendingRequestCode = -1;
                        Audio306000.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1..3 map to ringtone, notification and alarm sound types.
            switch(requestCode) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * An empty array, from an interrupted request, counts as
     * denied. The pending pair is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission result carries only the code, so the track comes from
                    // pendingTrackIndex stored before the request.
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that a ringtone is only set on a device with
     * telephony. Each failure shows its own toast; otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        // Storage counts as available only when its state is exactly "mounted"; read-only and
        // every other state are refused.
        boolean storageMounted = "mounted".equals(Environment.getExternalStorageState());
        if(!storageMounted) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        } else {
            if(this.playlist != null) {
                AudioItem tuneAudioItem = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    tuneAudioItem = this.playlist.getItem(trackIndex);
                }

                if(tuneAudioItem != null) {
                    if(tuneAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", tuneAudioItem);
                        setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * If there is no TelephonyManager, telephony is assumed present.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        // Only a device that reports PHONE_TYPE_NONE counts as having no telephony.
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Expands the refresh item's action view as a spinner. Without a menu item yet, the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Always clears the deferred flag, so a spinner asked for before the menu existed will not
     * start later.
     */
    void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Builds an empty template playlist with this screen's id and stored modes and puts it in the
     * manager's static slot. The intent then names the four track arrays and the cache file, and
     * asks for a save after expanding; the outcome comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio306000_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Must match the playlist id used in onCreate for the resource-built list, or isSameAs
        // checks between the two lists will not line up.
        playlistExpander.playlistId = "Audio306000/playlist_788346_504518_306000";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.loadShuffleMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio306000_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306000_track_files);
        expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306000_track_titles);
        expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306000_track_descriptions);
        expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306000_track_types);
        expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio306000_playlist.json");
        expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * The playlist goes through the manager's static slot, not the intent, so the slot is set
     * before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.action.SAVE", null, this, Audio306000_PlaylistManager.class);
        saveIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio306000_playlist.json");
        Audio306000_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When called from the receiver, this.playlist is already newPlaylist. If the
                // service's list matches it, newPlaylist keeps its own index. Otherwise a service
                // holding an unrelated playlist is left alone and nothing is handed over.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The index is the service's own current index while that still points at the
                    // playing item. Otherwise the playing item is looked up in the new list, first
                    // as an item and then by uri. For example, a playing item now at position 5 of
                    // the new list makes 5 current there.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's play state, so the list shows it at once.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // From here the service always gets the new list, including when it held none before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the service, to the local playlist and to the indicator, then stores its
     * enum name under REPEAT_MODE so that loadRepeatMode returns it on later starts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next loadRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * One Toast is reused, so rapid taps replace the text instead of queueing one toast per tap.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and scrolls back
     * to the row saved under "listIndex" (0 when none was saved).
     */
    private void updateRecyclerAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio306000));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            // Startup auto-play: track 0 plays only when the service is stopped, or paused on
            // another playlist. A service that is playing keeps playing whatever its list, and the
            // flag is cleared either way.
            if(this.startupPending && this.playlist != null && this.audioService != null) {
                boolean matchesCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !matchesCurrent) {
                    this.playTrack(0);
                }

                this.startupPending = false;
            }

        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a mode. The playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode mode = null;
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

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
     * Same scheme as loadShuffleMode, with key REPEAT_MODE and OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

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
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when the
     * mode is SHUFFLE, then updates the indicator and stores the mode under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        Playlist servicePlaylist = null;
        if(this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder;
                if(this.playlist != null) {
                    // The service list is shuffled only when its order differs from the local one.
                    // When it already has that order, for example when both fields reference the
                    // instance adopted in onServiceConnected, it is not shuffled a second time.
                    sameOrder = servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    sameOrder = false;
                }

                if(!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The pause button shows only while playing with the service holding this playlist; in every
     * other case the play button shows. The two are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showStop;
        if(playing) {
            showStop = this.isCurrentPlaylistPlaying();
        } else {
            showStop = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showStop) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showStop) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the highlight; SEQUENTIAL and any other
     * mode set the plain shuffle icon with the dim tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain icon, highlighted; OFF
     * and anything else use the plain icon, dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * OK and Cancel share positiveListener, which tells them apart by the button constant; back or
     * an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row (0 when none is
     * fully visible), the playlist's play state name and its current index.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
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
     * statusText is updated even when the title view cannot be found, so the saved state still
     * carries the text.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(titleText);
        }

    }

    /**
     * The label is looked up once and cached; it stays cached through onStop, so the blinker keeps
     * the same view.
     */
    private void setCurrentTime(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private void setTotalTime(String timeText) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * Looks up the seek bar again on each call. It is enabled only while the service holds this
     * playlist; then max, position, both times and the title come from the service, and the
     * one-second poller starts when the player plays.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    // The bar's range is the service's duration, in the same units getPosition
                    // reports, so progress and position line up.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        this.setCurrentTime(currentTime);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int totalTimeMills = this.audioService.getDuration();
                    String totalTime;
                    // A duration of -1 is shown as 0:00 rather than formatted.
                    if(totalTimeMills != -1) {
                        totalTime = TimeFormatter.format(totalTimeMills);
                        this.setTotalTime(totalTime);
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags seek, and only while the
                // service holds this playlist; the time label follows the drag in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio306000.this.audioService != null) {
                            if(Audio306000.this.isCurrentPlaylistPlaying()) {
                                Audio306000.this.audioService.seekTo(progress);
                            }

                            String currentTime = TimeFormatter.format(progress);
                            Audio306000.this.setCurrentTime(currentTime);
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = this.audioService.isPlaying();
                this.updatePlayPauseButtons(playing);
            } else {
                this.seekBar.setEnabled(false);
            }

        }
    }

    /**
     * Builds the listening_to text for an item: the title, then any of artist, album and year in
     * brackets joined by ", ", then the uri when hasUrl holds. For example, title T, artist A, no
     * album and year Y give "T (A, Y)" before the uri. With no title the uri alone is used, or an
     * empty string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if(item != null) {
            desc = item.title;
            if(desc != null && desc.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets appear only when at least one of the three fields has text, so no
                // empty "()" is ever added.
                if(hasArtist || hasAlbum || hasYear) {
                    desc = desc + " (";
                    if(hasArtist) {
                        desc = desc + artist;
                        if(hasAlbum) {
                            desc = desc + ", " + album;
                        }

                        if(hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if(hasAlbum) {
                        desc = desc + album;
                        if(hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if(hasYear) {
                        desc = desc + year;
                    }

                    desc = desc + ")";
                }

                if(item.hasUrl()) {
                    if(desc.length() > 0) {
                        desc = desc + " ";
                    }

                    desc = desc + item.uri;
                }
            } else {
                desc = item.uri;
                if(desc == null || desc.length() <= 0) {
                    desc = "";
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{desc});
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before this.playlist is replaced, so isSameAs
                // compares the service's list with the previous playlist, not the loaded one.
                // Moving this line below the assignment would change which services get the new
                // list.
                updateService = Audio306000.this.audioService != null && (Audio306000.this.audioService.getPlaylist() == null || Audio306000.this.audioService.getPlaylist().isSameAs(Audio306000.this.playlist));

                // The stored modes override whatever modes the loaded file carried.
                repeatMode = Audio306000.this.loadRepeatMode();
                shuffleMode = Audio306000.this.loadShuffleMode();
                loadedPlaylist = Audio306000_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio306000.this.playlist = loadedPlaylist;
                    Audio306000.this.playlist.repeatMode = repeatMode;
                    Audio306000.this.playlist.shuffleMode = shuffleMode;
                    Audio306000.this.syncServicePlaylist(Audio306000.this.playlist);
                    Audio306000.this.updateRecyclerAdapter();
                    Audio306000.this.updateShuffleIndicator(Audio306000.this.loadShuffleMode());
                    Audio306000.this.updateRepeatIndicator(Audio306000.this.loadRepeatMode());
                    // A loaded playlist is written straight back through the manager.
                    Audio306000.this.savePlaylist();
                    // A service that had no playlist, or held the previous version of this one, is
                    // pointed at the new list.
                    if(updateService) {
                        Audio306000.this.audioService.setPlaylist(Audio306000.this.playlist);
                        Audio306000.this.audioService.startIndex = 0;
                    }

                    Audio306000.this.updateSeekBar();
                    // After a load the time label blinks again when the service is paused on this
                    // playlist.
                    if(Audio306000.this.audioService != null && Audio306000.this.isCurrentPlaylistPlaying()
                            && Audio306000.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Audio306000.this.blinker != null) {
                            Audio306000.this.blinker.start();
                        }
                    }
                }

            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that failed turns into a full expansion from the track arrays.
                Audio306000.this.expandPlaylist();
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that nothing is saved back here and the spinner
                // always stops, even when no playlist came back.
                updateService = Audio306000.this.audioService != null && (Audio306000.this.audioService.getPlaylist() == null || Audio306000.this.audioService.getPlaylist().isSameAs(Audio306000.this.playlist));

                repeatMode = Audio306000.this.loadRepeatMode();
                shuffleMode = Audio306000.this.loadShuffleMode();
                loadedPlaylist = Audio306000_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio306000.this.playlist = loadedPlaylist;
                    Audio306000.this.playlist.repeatMode = repeatMode;
                    Audio306000.this.playlist.shuffleMode = shuffleMode;
                    Audio306000.this.syncServicePlaylist(Audio306000.this.playlist);
                    Audio306000.this.updateRecyclerAdapter();
                    Audio306000.this.updateShuffleIndicator(Audio306000.this.loadShuffleMode());
                    Audio306000.this.updateRepeatIndicator(Audio306000.this.loadRepeatMode());
                    if(updateService) {
                        Audio306000.this.audioService.setPlaylist(Audio306000.this.playlist);
                        Audio306000.this.audioService.startIndex = 0;
                    }
                }

                Audio306000.this.stopRefreshAnimation();
            } else if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status changes anything: it stops the spinner.
                // PLAYLIST_SAVED is ignored, and valueOf throws for an unknown status name.
                String statusStr = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio306000.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio306000.this.isCurrentPlaylistPlaying()) {
                String text;
                if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws NullPointerException when the state extra is missing and
                    // IllegalArgumentException for an unknown name.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Paused shows the play button and starts the time label blinking.
                        case Paused:
                            Audio306000.this.updatePlayPauseButtons(false);
                            if(Audio306000.this.blinker != null) {
                                Audio306000.this.blinker.start();
                            }
                            break;
                        // Stopped resets the bar and time to zero, stops the blinking and blanks
                        // the title unless it already reads no_track.
                        case Stopped:
                            if(Audio306000.this.seekBar == null) {
                                Audio306000.this.seekBar = (SeekBar)Audio306000.this.findViewById(R.id.seekbar);
                            }

                            if(Audio306000.this.seekBar != null) {
                                Audio306000.this.seekBar.setProgress(0);
                            }

                            Audio306000.this.setCurrentTime("0:00");
                            Audio306000.this.updatePlayPauseButtons(false);
                            if(Audio306000.this.blinker != null && Audio306000.this.currentTimeView != null) {
                                Audio306000.this.blinker.stop();
                                Audio306000.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Audio306000.this.statusText != null && !Audio306000.this.statusText.equals(Audio306000.this.getString(R.string.no_track))) {
                                Audio306000.this.setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new title and the pause button, and resets the time
                        // while the track loads.
                        case Preparing:
                            if(Audio306000.this.audioService != null) {
                                Audio306000.this.setTrackTitle(Audio306000.this.audioService.getNowPlayingText());
                            }

                            Audio306000.this.updatePlayPauseButtons(true);
                            if(Audio306000.this.blinker != null && Audio306000.this.currentTimeView != null) {
                                Audio306000.this.blinker.stop();
                                Audio306000.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Audio306000.this.seekBar != null) {
                                Audio306000.this.seekBar.setProgress(0);
                            }

                            Audio306000.this.setCurrentTime("0:00");
                            break;
                        // Playing refreshes all controls, which also starts the one-second poller
                        // again.
                        case Playing:
                            Audio306000.this.updateSeekBar();
                            Audio306000.this.updatePlayPauseButtons(true);
                            if(Audio306000.this.blinker != null && Audio306000.this.currentTimeView != null) {
                                Audio306000.this.blinker.stop();
                                Audio306000.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }

                    // After any state change the rows are redrawn so that each one shows the new
                    // state.
                    RecyclerView.Adapter adapter = Audio306000.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio306000.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio306000.this.seekBar.setProgress(position);
                        Audio306000.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the player is stopped, any other text
                    // blanks the title instead, unless the title already reads no_track.
                    if(text == null || text.length() == 0) {
                        text = Audio306000.this.getString(R.string.no_track);
                    } else if(Audio306000.this.audioService != null && Audio306000.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio306000.this.statusText != null && !Audio306000.this.statusText.equals(Audio306000.this.getString(R.string.no_track))) {
                        text = "";
                    }

                    Audio306000.this.setTrackTitle(text);
                } else if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the service's message; a missing message
                    // leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio306000.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean save = false;
            if(Audio306000.this.playlist != null && Audio306000.this.cacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();
                if(Audio306000.this.audioService != null) {
                    // When the service holds another playlist, the empty item stands in as
                    // current, so no row gets a playing or paused state.
                    boolean isPlaying = Audio306000.this.playlist.isSameAs(Audio306000.this.audioService.getPlaylist());
                    AudioItem currentItem;
                    if(isPlaying) {
                        currentItem = Audio306000.this.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = Audio306000.this.playlist.size();

                    // The walk checks for cancellation before each item, so onStop can end it part
                    // way through.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = Audio306000.this.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(Audio306000.this.cacheService.containsItem(url)) {
                                CacheItem cacheItem = Audio306000.this.cacheService.getCacheItem(url);
                                // A complete entry stays complete only when caching is enabled and
                                // its file exists. With caching off, every complete entry is
                                // marked incomplete.
                                if(cacheItem.complete) {
                                    boolean cleanup = true;
                                    if(storageAvailable && Audio306000.this.cacheService != null && url != null && url.length() > 0) {
                                        File cacheFile = new File(Audio306000.this.cacheService.getFilePath(url));
                                        if(cacheFile.exists()) {
                                            cleanup = false;
                                        }
                                    }

                                    if(cleanup) {
                                        Audio306000.this.cacheService.setItemComplete(url, false);
                                        save = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading, but
                                // only for a cacheable item that is not a live stream.
                                if(autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        Audio306000.this.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    Audio306000.this.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    save = true;
                                }
                            }

                            // The current track of this playlist becomes STREAMING or PLAYING
                            // while the player plays, PAUSED while it is paused, and is left as it
                            // is otherwise.
                            if(isPlaying && isCurrent) {
                                if(Audio306000.this.audioService.isPlaying()) {
                                    if(Audio306000.this.audioService.isStreaming()) {
                                        Audio306000.this.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        save = true;
                                    } else {
                                        Audio306000.this.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        save = true;
                                    }
                                } else if(Audio306000.this.audioService.isPaused()) {
                                    Audio306000.this.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    save = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = Audio306000.this.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = Audio306000.this.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(Audio306000.this.cacheService.containsItem(url) && Audio306000.this.cacheService.getCacheItem(url).complete) {
                                boolean cleanup = true;
                                if(storageAvailable && Audio306000.this.cacheService != null && url != null && url.length() > 0) {
                                    File cacheFile = new File(Audio306000.this.cacheService.getFilePath(url));
                                    if(cacheFile.exists()) {
                                        cleanup = false;
                                    }
                                }

                                if(cleanup) {
                                    Audio306000.this.cacheService.setItemComplete(url, false);
                                    save = true;
                                }
                            }
                        }
                    }
                }
            }

            // Tells onPostExecute whether any entry changed.
            return new Boolean(save);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when an entry changed and the task was not cancelled.
            if(!this.isCancelled() && changed.booleanValue() && Audio306000.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Audio306000.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }
}
