/*
 * Presents a playlist of audio tracks in a list with play, pause, previous, next, shuffle, repeat
 * and seek controls, and drives playback by binding to AudioService and sending it intents, while
 * AudioCacheService tracks per-track downloads. The playlist comes either straight from resource
 * arrays in onCreate or from the Audio305560_PlaylistManager service, which hands its loaded or
 * expanded result over through a static slot and announces it by broadcast to
 * PlaylistManagerReceiver. The activity, the service and the adapter can end up sharing one
 * Playlist object, which syncServicePlaylist and playerConnection reconcile. onStart binds both
 * services and registers three broadcast receivers, and onStop saves the playlist and undoes each
 * bind and registration. Per-track context menu actions show track information in a managed dialog
 * loaded by background tasks, or hand a track to SetRingtoneService after a write-settings step
 * and a storage permission step.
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
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioService.PlaybackState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.AdvanceReason;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.RepeatMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons and as the row-click and
 * row-context-menu listener passed to PlaylistAdapter in refreshList.
 */
public class Audio305560 extends AndromoActivity implements View.OnClickListener , PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Created with the activity, so posted runnables run on the main thread that built it;
     * showTrackInfo and the asset error path in onPrepareDialog post their dialog swaps through
     * it.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
                return "Audio";

    }

    @Override
    protected String getActivityTitleForAnalytics() {
                return getString(R.string.Audio305560_activity_title);

    }

    private static String analyticsEventName() {
        // Lower-cases the literal before appending, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean alwaysTrue() {
        return true;
    }

    private static boolean alwaysFalse() {
        return false;
    }

    private static boolean alwaysTrueNowPlaying() {
        return true;
    }

    private static boolean alwaysFalseSeekBar() {
        return false;
    }

    /**
     * -1 marks the colour as unresolved; onCreate resolves it once through ColorResolver, and the
     * share fallback in onContextItemSelected passes it back to ColorResolver.
     */
    int themeColor = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
                return false;

    }

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
                return parentChecker.isReachable(this, "material");

    }

    @Override
    public String[] getParentClassNamesArray() {
                return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio305560_activity_title);

        // The music_controls stub is replaced by the music_controls layout; with View.NO_ID as the
        // inflated id, the inflated root keeps whatever id its own layout declares instead of
        // taking the stub's id. If inflation yields no view, the stub is hidden.
        ViewStub controlView = (ViewStub) findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.music_controls);
            controlView.setInflatedId(View.NO_ID);
            View inflatedView = controlView.inflate();
            if (inflatedView == null) {
                controlView.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields so updatePlayPauseButtons can flip their
        // visibility without a lookup each time; the null checks keep any earlier lookup.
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

        // The other four buttons need no field; only their click routing to onClick matters.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout is expected to contain R.id.recycler. setHasFixedSize tells the RecyclerView
        // that adapter changes do not resize the view itself, so it can skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorResolver.resolve(this);
        }

        // Restores the state written by onSaveInstanceState; the keys must match exactly,
        // including "LastBad7Html". A restored trackInfoItem means a track-info load was running
        // when the old instance went away; the restored progress dialog is prepared again, which
        // restarts the load in onPrepareDialog.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription  = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back on screen before the service reconnects and can supply
            // a fresh one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // These flags carry the refresh-spinner and menu state across recreation, because
            // onCreateOptionsMenu runs after onCreate and reads them.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // True only for a first creation, not for recreation from saved state; refreshList or
        // onServiceConnected uses it to auto-play track 0 once.
        freshStart = (savedInstanceState == null);
        
        // When the manager is not already loading, this either sends a LOAD request for the saved
        // JSON playlist (expandable case) or builds the playlist synchronously from resource
        // arrays. If a load is already running, no second request is sent and the pending load's
        // broadcast is handled by PlaylistManagerReceiver.
        if (!Audio305560_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio305560_track_types, R.array.Audio305560_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Maximum age of the saved playlist file in milliseconds, passed as
                // MAX_AGE_MILLISECS: 24 × 60 × 60 × 1000 = 86,400,000, one day.
                long maxAge = 24L * 60 * 60 * 1000;
                // While a track-info dialog is open or its info is loading, an age of 0 is sent
                // instead of one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.action.LOAD", null, this, Audio305560_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305560_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(intent);
            } else {
                // addTracks returns the expander that the remaining fields are set on and that
                // build is called on, so the settings go on resourceBuilder rather than builder.
                // Shuffle and repeat come from the shared preferences so a rebuilt list keeps the
                // user's modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio305560/playlist_788346_504518_305560";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio305560_track_files, R.array.Audio305560_track_titles,
                                R.array.Audio305560_track_descriptions, R.array.Audio305560_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // With the playlist in hand, refreshList attaches it to the adapter and, on a
                // fresh start with a connected service, may start track 0.
                refreshList();
            }
        } else {
            // The flags are recomputed only on a first creation; on recreation the values restored
            // from the bundle above are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio305560_track_types, R.array.Audio305560_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Restarts the refresh spinner for an expansion still running; before the menu exists
            // this only sets startProgressWhenActionReady.
            if (Audio305560_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no palette colour yet, so the toolbar theme's primary colour is used for the
        // accent.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // trackInfoItem is non-null only while a track-info load is pending, so its presence in
        // the bundle is what onCreate reads as "getting track info".
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is up and its view exists;
        // otherwise no offset is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists trigger an AdManager refresh on return to this screen.
        if (playlistIsExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // playerType is read again from preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // bindPending marks a bind that was requested but whose connection has not arrived, so a
        // second onStart before onServiceConnected does not bind twice. BIND_AUTO_CREATE creates
        // AudioService if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
                final Intent playIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
                playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns whether the bind request was accepted, so cacheBound is true as soon
        // as the request is made; onServiceConnected sets it again when the connection arrives.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters it and nulls the field,
        // so the null test keeps registration and unregistration paired. Each filter lists the
        // actions its receiver's onReceive compares against.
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        // The service may not be connected yet, in which case the seek bar is disabled here;
        // onServiceConnected calls updateSeekBar again once the service is known.
        updateSeekBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) may interrupt the background work; trackInfoItem is cleared so nothing
        // treats the load as still pending.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        stopBlinking();

        // The services were already unbound in onStop; dropping the reference here makes late
        // callbacks such as progressUpdater stop at their null checks.
        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is torn down for a configuration change; this runs after onPause,
        // which clears the flag, so it stays true until the instance is destroyed.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Persists the list scroll position and playback state whenever the activity leaves the
        // foreground; refreshList reads the position back.
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless a save is already in progress, so the manager does
        // not receive two overlapping SAVE requests.
        if (playlistIsExpandable && !Audio305560_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled; its loop checks isCancelled between items and its
        // list update is skipped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding only when a bind was requested keeps unbindService from throwing for a
        // connection that was never made.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);

            serviceBound = false;
            bindPending = false;
        }

        // The cache service reference is cleared here because onServiceDisconnected is not called
        // for a deliberate unbind.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Clearing these forces fresh lookups on the next start: setTrackTitle and updateSeekBar
        // look the views up again.
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the refresh action and clears the deferred-start flag.
        stopRefreshAnimation();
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
                setContentView(R.layout.audio_main);

    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // -1 means the palette offered no muted colour; otherwise the colour tints the control
        // strip and is kept in toolbarColor.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout verticalLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (verticalLayout != null) {
                verticalLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        // The vibrant colour, or -1 for the theme fallback, becomes the accent colour of the
        // controls.
        applyToolbarColors(vibrantColor);
    }

    /**
     * Last text passed to setTrackTitle, saved across recreation so the title stays visible before
     * the service reports again.
     */
    private String statusText;

    /**
     * The toolbar refresh item, held so the spinner can be expanded and collapsed later; null
     * before the menu exists or when the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner start was requested before refreshItem existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh action stays in the options menu; set true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True when Playlist.isExpandable accepts the track arrays; the playlist then comes from the
     * manager service, and this flag also enables the save in onStop and the ad refresh in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    
    private void applyToolbarColors(int vibrantColor) {
        // With no palette colour the accent falls back to the primary colour of the toolbar theme;
        // if the theme attribute does not resolve, the accent keeps its current value.
        if (vibrantColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, theme);
                accentColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            accentColor = vibrantColor;
        }

        // The shuffle and repeat indicators use this derived secondary colour while inactive;
        // updateShuffleIcon and updateRepeatIcon switch them to accentColor when a mode is on.
        iconColor = accentColor;
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, theme);
                iconColor = ThemeUtils.getSecondaryColor(themedContext, accentColor);
            }
        }
        
        // SRC_IN keeps each icon's shape and replaces its colour with the accent.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView  != null) {
            trackView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Starting values used until applyToolbarColors assigns the accent and icon colours during
     * onCreate.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Set only from a muted palette colour in onToolbarSwatchReady.
     */
    private int toolbarColor;

    @Override
    protected void onUserLeaveHint() {
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheLoader cacheLoader;

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION comes back when no row is fully
            // visible, for example with an empty list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // getPreferences is private to this activity, so "listIndex" cannot collide with the
            // shared AudioActivity preferences used for the modes. commit writes synchronously, so
            // the values are on disk before onPause returns.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Playback state and current index are stored only when a playlist exists;
                    // without one only the scroll position is written.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareAsAction is initialised true and not reassigned in this class, so the share item is
        // pinned to the toolbar with its own icon.
        if (shareAsAction) {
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
        
        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is started now that refreshItem can be expanded.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            // With refreshItem null, later start and stop calls only update the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Managed dialogs are prepared on every showDialog call and when restored after
        // recreation, so this fills the info dialog from the trackInfo fields and, for the
        // progress dialog, starts the matching background load.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when the value is non-empty, and hides all
                // three otherwise; applyTrackInfo sets artist, album and year to empty, so those
                // sections stay hidden for the values it produces.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoNameView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoNameView != null) {
                        // A missing or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoNameView.setText(trackInfoTitle);
                        } else {
                            trackInfoNameView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setText(trackInfoArtist);
                            trackInfoArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setText(trackInfoAlbum);
                            trackInfoAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setText(trackInfoYear);
                            trackInfoYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setVisibility(View.GONE);
                        }
                    }
                    
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setText(trackInfoShoutcast);
                            trackInfoShoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setText(trackInfoDescription);
                            trackInfoDescriptionView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the dialog has laid
                            // out the text; scrolling earlier would find no content height to move
                            // into and stay at the top.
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
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Copied to a final local so the posted runnables below can use the item after
                // trackInfoItem has been cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are queried only when their uri differs from lastBadHtml, the
                    // last stream that returned no metadata; a repeat request for that stream
                    // shows the dialog at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(
                                new RemoteTrackInfoCallback(this, item));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        
                        TrackInfoListener trackInfoListener = new TrackInfoLoadListener(this, item);

                        // Bundled assets are opened by path relative to the playlist folder:
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder leaves the uri unchanged.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                            trackInfoTask = assetTask;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch(IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            applyTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-stream item is read by its uri in a
                            // RemoteTrackInfoTask that reports to the same listener as the asset
                            // task.
                            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(trackInfoListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata counts only when it is non-null and not the shared empty instance, compared by
        // identity. With it, a track titled "Station" whose stream reports the song "Song" gets
        // the title "Station", two line separators, then "Song"; an empty song title leaves just
        // "Station".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            String nowPlaying = metadata.getSongTitle();
            if (nowPlaying.length() > 0) {
                trackInfoTitle = item.title + newline + newline + nowPlaying;
            } else {
                trackInfoTitle = item.title;
            }
            // The status block starts with online or offline, chosen by metadata.status being
            // non-zero, then lines for current and unique listeners, peak listeners, maximum
            // listeners and bitrate, joined by the platform line separator.
            trackInfoShoutcast =
            (metadata.status != 0
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline))
                + newline
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // Without metadata only the item's title is shown and the status text becomes empty,
            // which hides that section in onPrepareDialog.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and item are cleared at once, before the post, so a cancel from the progress
        // dialog or onDestroy no longer targets a load that has finished.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Posting runs the dialog swap on the handler's main thread whatever thread this is
            // called from. A stream uri that yields no metadata is recorded in lastBadHtml so the
            // next request for it skips the lookup.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // skipSuper true means the item was handled here and the superclass is not consulted;
        // false lets the superclass see it as well.
        boolean skipSuper = false;

        switch (item.getItemId()) {
            // The scroll position is saved first so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                
                skipSuper = true;
                break;
                
            case R.id.share:
            {
                String listeningText = "";
                String nowPlayingText = "";
                
                // The service's now-playing text is used when the service has a track, unless that
                // text is empty or the no_track placeholder; the current item's URL is appended
                // after a space when it has one.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText == null || nowPlayingText.length() <= 0
                            || nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    } else {
                        listeningText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                // With nothing to describe, the share text names this screen's title.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, getString(R.string.Audio305560_activity_title));
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                
                skipSuper = true;                
            }
            break;
            
            // The shuffle choices return false so the superclass still receives the selection
            // after the mode is stored.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                
                skipSuper = false;                
                break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);

                skipSuper = false;
                break;
            // Stopping is requested through the service's own stop action intent.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                skipSuper = true;
                break;
                
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                skipSuper = true;
                break;
                
            // Repeat choices are consumed only when a playlist exists; otherwise the superclass
            // receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    
                    skipSuper = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    
                    skipSuper = true;
                }
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    
                    skipSuper = true;
                }
                break;
        }
        
        return skipSuper || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored mode each time the menu opens; any shuffle
        // mode other than SEQUENTIAL checks the "on" entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();

                MenuItem menuItem = null;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        menuItem = submenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        menuItem = submenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                // The initial value keeps "off" checked if the mode matches no case.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                
                MenuItem menuItem = submenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    private void playTrack(int index) {
        // The local index moves even without a connected service, so the list selection follows
        // the choice.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        AudioItem item = null;
        // recyclerView is set in onCreate. The adapter is an PlaylistAdapter, or the cast below
        // fails.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(index);
        }

        // Playback starts only with both a row item and a connected service: the service gets this
        // playlist, a start index of 0 and auto-play off, and the play intent carries the chosen
        // index in TRACK_INDEX.
        if (item != null && this.audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing trackTitleView makes updateSeekBar ask the service for the new now-playing
            // text.
            trackTitleView = null;
            // If the connection is not up, the play intent is also used to bind again; otherwise
            // the seek bar is refreshed for the new track.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The playlist shown in the list; replaced when the manager delivers one and swapped for the
     * service's own instance when onServiceConnected finds they are the same list.
     */
    private Playlist playlist;

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        // Modes live in a preferences file shared under the AudioActivity name and written by
        // setRepeatMode and setShuffleMode. valueOf never returns null, so the fallbacks below run
        // only if getSharedPreferences returns null; a stored name that is not a RepeatMode
        // constant makes valueOf throw.
        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }

    private void refreshModeButtons() {
        // Redraws both indicator buttons from the stored modes.
        ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);

        RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as row-click and context-menu
            // listener; later calls only give it the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio305560));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }

            // The row saved by saveListPosition is scrolled to, or the top when none was saved.
            int listIndex = 0;
        
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                listIndex = preferences.getInt("listIndex", 0);
                
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // On a first creation with both a playlist and a connected service, track 0 starts if
            // the service is stopped, or paused on a different playlist; a playing service, or one
            // paused on this same list, is left alone. freshStart is then cleared so the check
            // happens once.
            if (freshStart && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                freshStart = false;
            }
        }
    }

    // Hands the current playlist to the service, keeping the service's current track selected when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both a service and a new playlist exist. If the service holds no
        // playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's current list, the new list
                // must be the same as the service's; if it is not, the service keeps what it has
                // and nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept only if it still points at the item
                    // the service reports as current. Otherwise that item is located in the new
                    // list, first as an item and then by uri; -1 results when the service has no
                    // current item or it is not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index is applied only when valid, so -1 leaves the new list's own
                    // selection in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference whose get gives the AudioService instance.
            // serviceBound is set here, and bindPending stays set until onStop clears both.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            alwaysFalseSeekBar();
            // A paused service gets a steady time label instead of a blinking one.
            if (audioService.getState() == PlaybackState.Paused) {
                stopBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist but is told not to auto-play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(alwaysFalse());
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(alwaysFalse());

                    alwaysFalse();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                alwaysFalse();

                // Only the first bind after a fresh create starts track 0. freshStart is cleared
                // so that rebinding in a later onStart does not restart playback. refreshList
                // clears the same flag, so whichever of the two runs first with both a playlist
                // and a service wins. As in refreshList, a service playing or paused on this same playlist is
                // left alone.
                if (freshStart) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }

            // Runs whether or not a playlist exists, so the shuffle and repeat indicators reflect
            // the stored modes once connected.
            refreshModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last reference and bindPending is
            // unchanged, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it, so the current-time label alternates
     * between visible and invisible; startBlinking runs it while a track is preparing or stopped,
     * and stopBlinking ends it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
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
     * Views looked up lazily by their setters and cached here; onStop clears trackTitleView so a
     * new start looks it up again.
     */
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The uri of the last live stream that gave no metadata, saved across recreation; volatile
     * makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog; reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;

    private AudioService audioService;

    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop; bindPending is
     * true from a bind request until onStop. Either flag makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system write-settings screen the actual permission is checked rather
        // than resultCode. If granted and a request is pending, the storage step follows; if not,
        // the pending request is dropped.
        if (requestCode == MAY_WRITE_SHARED_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code corresponds to one ringtone type, and only the first grant result is
        // checked because one permission was requested. The pending track index is used, and both
        // pending values are cleared after every result, including codes handed to the superclass.
        switch (requestCode) {
            case MAY_SAVE_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
                
            case MAY_SAVE_NOTIFICATION_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
                
            case MAY_SAVE_ALARM_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            
            // switchCache runs on each connection, so the file is selected again after every
            // rebind.
            audioCacheService.switchCache("Audio305560_cache.dat");
            
            alwaysFalse();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears every cache reference; cacheBound false lets the next onStart bind again.
            cacheBound = false;

            cacheLoader = null;
            audioCacheService = null;
            alwaysFalse();
        }
    };

    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    private boolean isCachedFileAvailable(String uri) {
        // True only with a connected cache service, a non-empty uri and an existing file at the
        // path the service maps that uri to.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean skipSuper = false;

        // onCreateTrackContextMenu stores the track position as the item id and the action as the
        // group id, so the position is read here and the switch goes by group.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs two steps in order: the write-settings grant,
                    // requested through the system screen when missing, then the storage
                    // permission in setWithStoragePermission. The request code picks which sound
                    // type is set at the end.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(MAY_SAVE_RINGTONE, position);
                        } else {
                            setWithWriteSettingsPermission(MAY_SAVE_RINGTONE, position);
                        }
                    }
                    
                    skipSuper = true;
                    break;
                    
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(MAY_SAVE_NOTIFICATION_SOUND, position);
                        } else {
                            setWithWriteSettingsPermission(MAY_SAVE_NOTIFICATION_SOUND, position);
                        }
                    }
                    
                    skipSuper = true;
                    break;
                    
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(MAY_SAVE_ALARM_SOUND, position);
                        } else {
                            setWithWriteSettingsPermission(MAY_SAVE_ALARM_SOUND, position);
                        }
                    }
                    
                    skipSuper = true;
                    break;
                    
                case 4:
                    Intent shareIntent = null;
                    
                    // Sharing a row builds its text from that row's item, not from the playing
                    // track.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                String listeningText = buildListeningText(currentItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
                    
                    skipSuper = true;
                    break;
                    
                // Starts a track-info load: trackInfoItem names the item, and onPrepareDialog for
                // the progress dialog starts the task.
                case 6:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            trackInfoItem = currentItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    skipSuper = true;
                    break;
                    
                // Downloads a cacheable, non-stream track. Without a connected cache service the
                // same request goes to AudioCacheService as a DOWNLOAD intent whose AUTOPLAY extra
                // is true, matching the last argument used here; the next group does the same with
                // false.
                case 11:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(currentItem.uri, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI" , currentItem.uri);
                                    cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    skipSuper = true;
                    break;
                    
                case 12:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(currentItem.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI" , currentItem.uri);
                                    cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    skipSuper = true;
                    break;
                    
                // Cancelling needs a connected cache service; without one the choice does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }

                    skipSuper = true;
                    break;
                    
                // Both play groups start the chosen row through playTrack.
                case 14:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    
                    skipSuper = true;
                    break;
                    
                case 15:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    skipSuper = true;
                    break;
                    
                // Pause acts only when the row is the service's current track on this same
                // playlist; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    skipSuper = true;
                    break;
                    
                // Stop acts under the same condition as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    skipSuper = true;
                    break;
                    
                // On the current track this seeks to 0 and, with a cache service, resets the
                // item's stored size to 0; on any other row only the size is reset, and only with
                // a cache service. The list is redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        boolean changed = false;
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                                changed = true;
                            } else {
                                changed = true;
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    skipSuper = true;
                    break;
                    
                // Deletes the cached copy, directly through a connected cache service or by
                // sending a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(currentItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI" , currentItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                        
                    skipSuper = true;
                    break;
            }
        }
        
        return skipSuper || super.onContextItemSelected(item);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // No menu entries are added for an invalid position or a missing playlist.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem currentItem = playlist.getItem(position);

        if (currentItem != null) {
            // The track-info entry is offered only when the row has an item; otherwise the header
            // falls back to a generic title.
            menu.setHeaderTitle(currentItem.title);
            
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony; notification and alarm entries do not.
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

    /**
     * Both initialised true and not reassigned in this class.
     */
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    private boolean isPlaylistActive() {
        // True when the list on screen is the one loaded in the service; seek-bar enabling, the
        // pause button and every AudioServiceReceiver update depend on this.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only while playing this same list, play
        // otherwise.
        boolean showPause = playing && isPlaylistActive();
        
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
     * Set in onCreate when there is no saved state; cleared by refreshList or onServiceConnected
     * after the one auto-start check.
     */
    private boolean freshStart;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainedInstance;

    private String buildListeningText(AudioItem item) {
        // Worked example: title "T", artist "A", no album, year "Y" and an item with URL "u" give
        // "T (A, Y) u", which is then formatted into listening_to. Details are joined by ", " and
        // bracketed only when at least one exists; with no title only the uri is used, and with
        // neither the string is formatted with "".
        String listeningTo = "";
        if (item != null) {
            String currentTitle = item.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                listeningTo = currentTitle;

                String currentArtist = item.artist;
                String currentAlbum = item.album;
                String currentYear = item.year;
                boolean haveArtist = (currentArtist != null && currentArtist.length() > 0);
                boolean haveAlbum = (currentAlbum != null && currentAlbum.length() > 0);
                boolean haveYear = (currentYear != null && currentYear.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    listeningTo = listeningTo + " (";
                    if (haveArtist) {
                        listeningTo = listeningTo + currentArtist;
                        if (haveAlbum) {
                            listeningTo = listeningTo + ", " + currentAlbum;
                        }
                        if (haveYear) {
                            listeningTo = listeningTo + ", " + currentYear;
                        }
                    } else if (haveAlbum) {
                        listeningTo = listeningTo + currentAlbum;
                        if (haveYear) {
                            listeningTo = listeningTo + ", " + currentYear;
                        }
                    } else if (haveYear) {
                        listeningTo = listeningTo + currentYear;
                    }
                    listeningTo = listeningTo + ")";
                }

                if (item.hasUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + item.uri;
                }
            } else {
                String currentUri = item.uri;
                if (currentUri != null && currentUri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                    // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
                    // its fields and scroll view.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.audio_context_menu_track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK and back both clear showingTrackInfo, so a later save
                                    // does not record the dialog as open.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new Dialog.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running task and clears the
                    // pending item; removeDialog discards the dialog so the next showDialog
                    // creates and prepares a new one. With no task running, the cancel only closes
                    // the dialog.
                    progressDialog.setOnCancelListener(
                        new Dialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                    );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The item whose info is loading; non-null only between the request and showTrackInfo or
     * cancellation, and saved across recreation.
     */
    AudioItem trackInfoItem;

    /**
     * Texts shown in the info dialog, filled by applyTrackInfo and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running info task, kept so it can be cancelled from the dialog or onDestroy.
     */
    TrackInfoTask trackInfoTask;

    private static boolean shuffleEnabled = true;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, reported by
        // devices without a phone radio, counts as none.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (M) writing system settings needs a grant the user gives on a settings
        // screen; earlier versions need no such grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Request codes for the storage permission request and for the pending sound type; each maps
     * to one RingtoneManager type.
     */
    private static final int MAY_SAVE_RINGTONE = 1;
    private static final int MAY_SAVE_NOTIFICATION_SOUND = 2;
    private static final int MAY_SAVE_ALARM_SOUND = 3;

    /**
     * Request code for the write-settings screen, distinct from the permission codes 1 to 3 so
     * onActivityResult can recognise its result.
     */
    private static final int MAY_WRITE_SHARED_SETTINGS = 50;

    /**
     * -1 means no pending request. They are set before any prompt so the permission and activity
     * results can resume the action with the same track.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private void setWithWriteSettingsPermission(int requestCode, int index) {
        // The action and track are stored first because the user leaves for the settings screen
        // and the answer arrives later in onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the write-settings page for this package; its result comes
                            // back under MAY_WRITE_SHARED_SETTINGS.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                            startActivityForResult(intent, MAY_WRITE_SHARED_SETTINGS);
                            break;

                        // Cancel, any other button and back all drop the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        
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
            }
        );
    }

    private void setWithStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        
        // With storage already granted the sound is set at once and the pending values cleared.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case MAY_SAVE_RINGTONE:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                                    
                case MAY_SAVE_NOTIFICATION_SOUND:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case MAY_SAVE_ALARM_SOUND:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            pendingRequestCode = -1;
            pendingTrackIndex = -1;            
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        switch (index) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305560.this,
                                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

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
                }
            );
        } else {
            // Otherwise the permission is requested directly, and onRequestPermissionsResult
            // finishes the action.
            ActivityCompat.requestPermissions(Audio305560.this,
                                              new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
        }
    }

    private void setTrackAs(int index, int ringtoneType) {
        // External storage must be mounted before anything else is checked.
        String state = android.os.Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            // Out-of-range indices yield no item and the could-not-get-item message.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                // Live streams cannot be set; a ringtone also needs telephony, while notification
                // and alarm sounds are allowed without it.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();                    
                } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // The item, playlist folder and sound type go to SetRingtoneService; its
                    // outcome comes back as RINGTONE_SET or ERROR broadcasts to
                    // SetRingtoneReceiver.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(service);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            // Only the three RingtoneManager types used by setTrackAs are accepted; any other
            // value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return typeName;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // The same click listener serves both buttons and tells them apart by the button value;
        // back goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused so rapid mode changes replace the visible message instead of
            // queuing; null or empty messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The local list takes the mode and is reshuffled when shuffle turns on; switching to
            // SEQUENTIAL here only sets the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list takes the mode too, and is reshuffled only when its order differs
        // from the local list's, which avoids a second shuffle when the two already share an
        // order.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean differentList = true;
                if (playlist != null) {
                    differentList = !servicePlaylist.hasSameOrder(playlist);
                }
                if (differentList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(shuffleMode);

        // Stored under "PLAYLIST_MODE" where getShuffleMode reads it, so the mode survives
        // restarts and seeds rebuilt playlists.
        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL and any other unlisted mode restore the plain shuffle icon in the
            // inactive colour; SHUFFLE only recolours the current icon with the accent.
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The service gets the mode first, then the local list, the indicator, and the
        // "REPEAT_MODE" preference read by getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon
            // and differ by accent versus inactive colour.
            switch (repeatMode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void expandPlaylist() {
        // Seeds the manager's static current playlist with one built without tracks but carrying
        // this screen's id, source, modes and owner class, then sends the resource array ids to
        // fill it from. SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file;
        // PlaylistManagerReceiver handles PLAYLIST_EXPANDED or an expansion error, both of which
        // stop the spinner.
        Intent playlistExpander = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305560_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.playlistId = "Audio305560/playlist_788346_504518_305560";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio305560_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        playlistExpander.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305560_track_files);
        playlistExpander.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305560_track_titles);
        playlistExpander.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305560_track_descriptions);
        playlistExpander.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305560_track_types);

        playlistExpander.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305560_playlist.json");
        playlistExpander.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistExpander);

        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // If the menu exists, expanding the refresh item's action view starts the spinner;
        // otherwise the request is remembered and onCreateOptionsMenu starts it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }
    
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag stops a recreated menu from restarting the spinner.
        startProgressWhenActionReady = false;
    }

    private AudioServiceReceiver audioServiceReceiver;

    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;

    private void updateSeekBar() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is disabled without a service or while the service holds another list.
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // The maximum is the track duration, so progress values are positions in the unit
                // the service reports; a position or duration of -1 shows "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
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
                    // While playing, progressUpdater is scheduled one second out and then
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is still the service's; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {        
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void resetSeekBar() {
        // Returns progress and the time label to the start; used when the service stops.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        
        setCurrentTimeText("0:00");
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    private void savePlaylist() {
        // The manager reads the playlist from its static slot, so setCurrentPlaylist must come
        // before the SAVE intent is sent.
        Intent playlistSaver = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.action.SAVE", null, this, Audio305560_PlaylistManager.class);
        playlistSaver.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305560_playlist.json");
        Audio305560_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaver);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the position every 1000 ms while playing; the chain ends once the service
            // is not playing or the service or seek bar reference is null.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // -1 goes to setProgress, which clamps it into the bar's range, and the
                        // label shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    alwaysFalseSeekBar();
                }
            }
        }
    };

    private SeekBar seekBar;
    
    private void setTrackTitle(String title) {
        // The text is stored before the view lookup so it is saved across recreation even when the
        // view is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    private void startBlinking() {
        // Starts only once currentTimeView has been looked up, which setCurrentTimeText does; the
        // label starts out visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Replaced in onStart by the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    private Toast toast = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts at its current index, or 0
                // with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service while this list is loaded there;
                // otherwise only the local selection moves and the rows are redrawn so the
                // selection shows.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes with a short toast.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private boolean isNewHtml(String badHtml) {
        // A null uri never counts as new; any other uri counts unless it equals the last stream
        // that gave no metadata.
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private View trackInfoView;

    /**
     * True while the info dialog is open; saved across recreation and used in onCreate to request
     * a playlist age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService is decided before playlist is replaced: it is false without a service,
            // or when the service holds a non-null list that is not the same as the one shown
            // until now.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is taken from the manager's static slot and given the stored
                // modes. It is then reconciled with the service, shown, saved back, and handed to
                // the service if updateService allows.
                Playlist loadedPlaylist = Audio305560_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    refreshModeButtons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    alwaysTrue();
                    updateSeekBar();
                    alwaysFalseSeekBar();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == PlaybackState.Paused) {
                        stopBlinking();
                    }
                    alwaysFalse();
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio305560_PlaylistManager.getCurrentPlaylist();
                // Handled like a load, except that it is not saved here because the expand request
                // asked the manager to save; the spinner stops whether or not a list arrived.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    refreshModeButtons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    alwaysFalse();
                }
                stopRefreshAnimation();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name; only ERROR_EXPANDING needs action, stopping
                // the spinner. A name that is not a PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            alwaysFalse();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's list, so playback
            // of another list does not change these controls.
            if (isPlaylistActive()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    // Parsed with valueOf, so a missing or unknown state name throws.
                    String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title, the pause button and a blinking time from
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar, shows play and blinks the time; the title is
                        // cleared unless it already shows the no_track placeholder.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the whole seek bar, which restarts the one-second
                        // progress updates, and shows a steady time.
                        case Playing:
                            alwaysTrue();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their state follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        alwaysFalseSeekBar();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    alwaysTrueNowPlaying();
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While stopped, real text is
                    // blanked when the current title is not that placeholder, keeping the stopped
                    // display empty.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // The error message, when present, replaces the track title.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Audio305560 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // storageReady comes from CachePreferences.isCacheEnabled and online from
                // isAutoDownloadEnabled; both are read once per run.
                boolean storageReady = CachePreferences.isCacheEnabled();
                boolean online = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With this list inactive, AudioItem.empty() stands as the current item so no
                    // row counts as current.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A complete entry is marked incomplete when caching is off or its
                                // file is gone.
                                if (cacheItem.complete && !(storageReady && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading, without auto-play, when auto
                                // download is on; otherwise a PLAYING or STREAMING entry that is
                                // not the service's current track is set to STOPPED.
                                if (online && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (active && isCurrent) {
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
                    // Without a player service only completeness is checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri) && activity.audioCacheService.getCacheItem(uri).complete
                                    && !(storageReady && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // Reports whether any cache entry was updated.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; the list is redrawn only when the run was not cancelled and
            // something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
