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

public class Audio305532 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    
    /**
     * Shared by every instance of this screen; its only use here is the reachability check in
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean sEnabled = true;
    /**
     * Stays -1 until onCreate fills it from ColorResolver.resolve; the share entry of the track
     * context menu passes it back to ColorResolver.resolve when a track yields no text.
     */
    int appNameResId = -1;
    private int controlsBackgroundColor;
    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm) waiting on a permission grant or the
     * system write-settings screen; -1 means nothing is pending. It and pendingTrackIndex are set
     * together and cleared together after every outcome, and onActivityResult continues only when
     * both differ from -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the track waiting to become a sound; always paired with
     * pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Created in onCreate; playTrackAt, onClick and the service receiver read its adapter without
     * a null check, so they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Re-read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist this screen shows. It is replaced as a whole: by the resource-built playlist in
     * onCreate, by the manager's current playlist on load or expand, or by the service's own
     * instance when the service already holds an equal playlist.
     */
    private Playlist playlist;
    /**
     * Background pass that reconciles cache entries with files and player state; onStop cancels it
     * and drops the reference.
     */
    private CacheStatusTask cacheTask;
    private CacheLoader pendingLoader;
    /**
     * A single reused toast; see showToast.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and active mode indicators. The initial value is overwritten by
     * applyThemeColors in onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    /**
     * Tint for mode indicators that are off; derived from activeColor in applyThemeColors.
     */
    private int inactiveColor = -536870913;
    /**
     * Last text put in the title view, kept so it can be saved under StatusText and compared
     * against the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * Live service instance taken from the binder on connect; many methods null-check it because
     * it is absent before the first connection and after onDestroy.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so a bind still waiting for its
     * callback is neither issued twice nor left without an unbind.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set from the bindService return value in onStart and again on connect; onStop unbinds only
     * when it is true.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * This flag and the next three decide both whether a context menu entry is added and whether
     * picking it acts; all start true and no shown code changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an always-visible
     * action or removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Phase of the pause blink; flipped on every BlinkTimer tick that finds the time view.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTask;
    /**
     * Created in the constructor, so it posts to the thread that constructs the activity;
     * showTrackInfo and the track info failure paths post their dialog work through it.
     */
    private final Handler handler;
    /**
     * Cached view references; onStop nulls the title and seek bar so they are looked up again
     * after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Inflated each time dialog 2 is created in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * These fields hold the contents of the track info dialog so it can be rebuilt after
     * recreation; onSaveInstanceState writes them and onCreate reads them back.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved only while the dialog shows and restored by a post
     * after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched, non-null while dialog 3 is up. It is saved as a
     * parcelable so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for pendingTrackItem; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last track whose info came back without metadata. Live streams with this URI skip
     * the network fetch and show empty info at once; the value is saved with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * Refresh item of the options menu, present only when needRefreshAction was true as the menu
     * was built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is wanted before the menu exists; onCreateOptionsMenu then
     * expands it.
     */
    private boolean startProgressWhenReady;
    /**
     * True only after a fresh onCreate; whichever of refreshList or the service connection first
     * sees both a playlist and a service may start track 0, then clears it.
     */
    private boolean shouldAutoStart;
    /**
     * Keeps the refresh item in the menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a playlist that the manager must expand; it chooses
     * between LOAD and direct building in onCreate, decides whether onStop saves the playlist, and
     * whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Self-rescheduling seek bar tick, built in the constructor.
     */
    private Runnable progressUpdater;
    /**
     * Connection for AudioService, used both by onStart and by playTrackAt; its connect callback
     * performs the first sync between this screen's playlist and the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries a reference to the service rather than the service itself; get()
            // yields the live AudioService instance.
            Audio305532.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio305532.this.serviceBound = true;
            // updateSeekBar enables and fills the bar only when the service already holds this
            // playlist, which the sync below may not have arranged yet.
            Audio305532.this.updateSeekBar();
            if (Audio305532.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio305532.this.startBlinking();
            }
            // The sync needs a playlist; if the manager has not delivered one yet,
            // PlaylistManagerReceiver does the handover later.
            if (Audio305532.this.playlist != null && Audio305532.this.audioService != null) {
                final Playlist servicePlaylist = Audio305532.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equal playlist, this screen adopts the
                    // service's instance, so current index and playback state come from the
                    // running player, and the adapter is pointed at the same object.
                    if (Audio305532.this.playlist.isSameAs(servicePlaylist)) {
                        Audio305532.this.playlist = servicePlaylist;
                        // Resetting startIndex to 0 and autoplay to off accompanies the handover
                        // here, as it does in playTrackAt.
                        Audio305532.this.audioService.startIndex = 0;
                        Audio305532.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio305532.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is simply replaced by this screen's
                    // one.
                    Audio305532.this.audioService.setPlaylist(Audio305532.this.playlist);
                    Audio305532.this.audioService.startIndex = 0;
                    Audio305532.this.audioService.setAutoPlay(false);
                }
                // shouldAutoStart is true only after a fresh onCreate with no saved state, and it
                // is cleared after the first start, so later rebinds never restart playback. As in
                // refreshList, a service playing or paused on this same playlist is left alone.
                if (Audio305532.this.shouldAutoStart) {
                    if (Audio305532.this.audioService.isStopped() || !Audio305532.this.playlist.isSameAs(Audio305532.this.audioService.getPlaylist())) {
                        Audio305532.this.playTrackAt(0);
                    }
                    Audio305532.this.shouldAutoStart = false;
                }
            }
            // Runs even when no playlist exists yet, so the indicators show the stored modes after
            // every connect.
            Audio305532.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio305532.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio305532.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio305532.this.cacheBound = true;
            // Since audioCacheService is null until this point, every call made through that field
            // comes after the switch to this screen's cache file.
            Audio305532.this.audioCacheService.switchCache("Audio305532_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // All cache-related state is dropped together, so later code sees the cache service as
            // absent.
            Audio305532.this.cacheBound = false;
            Audio305532.this.audioCacheService = null;
            Audio305532.this.pendingLoader = null;
        }
    };
    
    /**
     * Only helpers are built here; no views exist yet, so both runnables reach views through
     * fields filled later and null-check them.
     */
    public Audio305532() {
        // Blinks the elapsed time while playback is paused.
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Until setCurrentTimeText has looked up the elapsed-time view, ticks do nothing
                // and blinkOn is not flipped.
                if (Audio305532.this.currentTimeView != null) {
                    if (Audio305532.this.blinkOn) {
                        // INVISIBLE keeps the view's space, so the controls row does not shift on
                        // each toggle.
                        Audio305532.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio305532.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio305532.this.blinkOn = !Audio305532.this.blinkOn;
                }
            }
        });
        this.handler = new Handler();
        this.lastRotation = -1;
        // Started from updateSeekBar. It re-posts itself one second later only while the service
        // reports playing, so pausing or stopping ends the chain at the next tick.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio305532.this.audioService != null) {
                    if (Audio305532.this.seekBar != null) {
                        final int position = Audio305532.this.audioService.getPosition();
                        // A position of -1 means the service knows no position; the label then
                        // reads 0:00.
                        if (position != -1) {
                            Audio305532.this.seekBar.setProgress(position);
                            Audio305532.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio305532.this.seekBar.setProgress(position);
                            Audio305532.this.setCurrentTimeText("0:00");
                        }
                        if (Audio305532.this.audioService.isPlaying()) {
                            // Posting on the seek bar ties the tick to that view's message queue.
                            Audio305532.this.seekBar.postDelayed(Audio305532.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * color == -1 means no color was supplied. The toolbar theme's primary color is then used, or the
     * current value is kept if the theme attribute does not resolve.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.activeColor = color;
        }
        // The indicator tint starts equal to the active tint and is replaced by the theme's
        // secondary color, computed from the active one, when the toolbar theme resolves.
        this.inactiveColor = this.activeColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        // Transport buttons, title and both time labels take the active tint; shuffle and repeat
        // start with the inactive tint, and updateShuffleIndicator and updateRepeatIndicator
        // recolor them by mode later.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView)this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Writing system settings needs a runtime grant only from API 23 on; earlier versions always
     * pass.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * Builds the share text for one track: the title, then artist, album and year in parentheses
     * as far as present, then the URL when the item has one. For title Intro, no artist, album
     * Live and year 1999 the text is Intro (Live, 1999). Without a title only the URI stands for
     * the track. The result always goes through the listening_to format string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // hasUrl decides whether the link is appended; a space separates it from any text
                // before it.
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                // With an empty title the URI alone represents the track, or nothing when the URI
                // is empty too.
                final String url = audioItem.uri;
                if (url == null || url.length() <= 0) {
                    text = "";
                }
                else {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * expander carrying the current modes and this class's name is published through the manager's
     * static slot, then the EXPAND intent passes the array resource ids and the file name. The
     * outcome arrives later as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305532_PlaylistManager.class);
        final Playlist.PlaylistExpander owner = new Playlist.PlaylistExpander(this);
        owner.playlistId = "Audio305532/playlist_788346_504518_305532";
        owner.source = Playlist.PlaylistSource.AUTOMATIC;
        owner.shuffleMode = this.loadShuffleMode();
        owner.repeatMode = this.loadRepeatMode();
        owner.ownerClassName = this.getClass().getName();
        // The expander is published before the intent is sent; the intent itself carries only
        // resource ids, the file name and the save flag.
        Audio305532_PlaylistManager.setCurrentPlaylist(owner.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305532_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305532_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305532_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305532_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305532_playlist.json");
        // The file name is the same one LOAD passes in onCreate and SAVE passes in savePlaylist.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshing();
    }
    
    /**
     * Always yields audio_event; callers discard the value, as they do the analytics title fetched
     * right after.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toast messages; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }
    
    private boolean hasPhoneFeature() {
        // A missing TelephonyManager counts as a phone, so the
        // ringtone options stay available.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Collapses the refresh action view and cancels any deferred spinner, so a menu built later
     * does not restart it.
     */
    void hideRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * True whenever the service holds a playlist isSameAs this one, whether it is playing, paused
     * or stopped; controls use it to choose between acting on the service and acting on the local
     * playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * True for a non-null URI that differs from lastBadUrl; null never counts as new.
     */
    private boolean isNewBadUrl(final String anObject) {
        return anObject != null && !anObject.equals(this.lastBadUrl);
    }
    
    /**
     * False without a bound cache service or with an empty URL; otherwise asks the service for the
     * file path and checks that file on disk.
     */
    private boolean cachedFileExists(final String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
    }
    
    /**
     * Reads the repeat mode from the preferences file that setRepeatMode writes, default OFF. The
     * fallbacks below run only when no preferences object is returned: the playlist's mode, then
     * the service's mode, then OFF. A stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same scheme as loadRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
     * SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Starts playback of the row at currentIndex. The index is set on the local playlist first,
     * the item is looked up through the adapter, and only when both the item and the service exist
     * is the playlist handed over and a play intent with TRACK_INDEX sent. Without a service
     * nothing plays, though the local index has already moved.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar take the title from the
            // service's now-playing text, because updateSeekBar does so only when this field is
            // null.
            this.trackTitleView = null;
            // bindRequested stops onStart from issuing a second bind while this one is pending.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Already bound, so no connect callback will come; the seek bar is refreshed
                // directly.
                this.updateSeekBar();
            }
        }
    }
    
    /**
     * Shows this.playlist in the list, creating the adapter on first use and swapping the playlist
     * afterwards, then scrolls to the first fully visible row saved by saveListPosition.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305532));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Autostart here plays track 0 when the service is stopped, or paused on a different
            // playlist; a service playing another playlist keeps playing. The flag is cleared
            // whether or not playback starts.
            if (this.shouldAutoStart && this.playlist != null && this.audioService != null) {
                final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrackAt(0);
                }
                this.shouldAutoStart = false;
            }
        }
    }
    
    /**
     * Keeps the requested type and position, then asks before sending the user to the system
     * write-settings screen. That screen is opened with request code 50, and onActivityResult
     * continues with withStoragePermission once writing is allowed.
     */
    private void requestWriteSettingsThenSet(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                // Any answer other than positive drops the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio305532.this.pendingRingtoneType = -1;
                        Audio305532.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        Audio305532.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio305532.this.pendingRingtoneType = -1;
                        Audio305532.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio305532.this.pendingRingtoneType = -1;
                Audio305532.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Puts the seek bar and elapsed time back to zero, looking the seek bar up again if onStop has
     * cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * write it to Audio305532_playlist.json; the PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.action.SAVE", null, this, Audio305532_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305532_playlist.json");
        Audio305532_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Stores the first fully visible row plus the playlist's playback state and current index in
     * this activity's private preferences; with no fully visible row (-1) position 0 is stored.
     * commit writes synchronously, so the values are persisted before this returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Looks the elapsed-time view up once and caches it; the blink timer uses the same field.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Turns fetched metadata into the dialog's text fields. With song title Track 2 in the
     * metadata, an item titled Radio gets the title Radio, a blank line, then Track 2; the second
     * block lists status, listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always emptied, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // empty() is compared by reference, so only the instance it returns counts as having no
        // metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String property = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + property + property + metadata.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    
    /**
     * Entry point for track info results. It clears the fetch bookkeeping at once, then posts the
     * dialog work so it runs on the handler's thread whatever thread calls it: the progress dialog
     * is removed, fields are filled, scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio305532.this.removeDialog(3);
                    Audio305532.this.fillTrackInfo(item, metadata);
                    Audio305532.this.trackInfoScrollY = 0;
                    Audio305532.this.showingTrackInfo = true;
                    Audio305532.this.showDialog(2);
                    // An empty result for a new URI records it, so a later info request for the
                    // same live stream skips the fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && Audio305532.this.isNewBadUrl(item.uri)) {
                        Audio305532.this.lastBadUrl = item.uri;
                    }
                }
            });
        }
    }
    
    /**
     * position is the playlist index and type a RingtoneManager type (1, 2 or 4). Mounted external
     * storage is required. Live streams are refused for every type, and type 1 also needs telephony.
     */
    private void setItemAsSound(final int position, final int type) {
        // Environment.MEDIA_MOUNTED is the literal mounted, so read-only or absent storage both
        // end in the toast at the bottom.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range position yields no item and the could-not-get-item toast instead
                // of an exception.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasPhoneFeature() || type != RingtoneManager.TYPE_RINGTONE) {
                        // A device without a phone stack is refused only for the ringtone type;
                        // notification and alarm sounds still go through. The copy and assignment
                        // happen in SetRingtoneService, which receives the item, the playlist
                        // folder and the type, and reports with a RINGTONE_SET or ERROR broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE. A null or empty message shows no toast, which is how the
     * options menu changes the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Applies a shuffle mode to both playlists and stores it under PLAYLIST_MODE. Choosing SHUFFLE
     * reshuffles the local playlist; choosing SEQUENTIAL only changes the mode field, with no
     * reordering here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from the local one
            // or there is no local playlist; when they already match it is left as is, so the two
            // lists stay in the same order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Same lazy lookup as setCurrentTimeText, for the total-time label.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Records the text in statusText before showing it, so it is saved even when the view is not
     * found.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * The same listener receives both buttons and tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Expands the refresh action view when the menu exists; otherwise remembers the request so
     * onCreateOptionsMenu can expand it once the item is available.
     */
    private void showRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * One Toast is reused, so quick successive messages replace each other's text instead of
     * queuing; null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * BlinkTimer drives the elapsed-time toggle defined in the constructor.
     */
    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }
    
    /**
     * The view is forced visible after stopping, so a blink that ended in its hidden phase does
     * not leave the time hidden; without a known time view nothing is stopped.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Hands newPlaylist to the service while keeping the track the service is on. Callers have
     * already stored newPlaylist in this.playlist, so the matches test compares the service's list
     * with the new one. A matching list only gets the playback state copied; a different list that
     * is not isSameAs newPlaylist makes the method return and the service keeps its own; otherwise
     * the current index is carried over first.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the item the
                    // service is actually on; otherwise the current item is searched in
                    // newPlaylist with indexOf and then by URI. If the service is on an item that
                    // sits at index 5 of the new list, index 5 is set; a search result of -1
                    // leaves the new list's index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist in both the
                // matching and the carried-over case.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Redraws both indicators from the stored preferences rather than from the playlist object.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }
    
    private void updatePlayPauseVisibility(boolean showPause) {
        // Pause shows only while playing and while the service holds this activity's playlist;
        // otherwise play shows.
        if (showPause && this.isCurrentPlaylistPlaying()) {
            showPause = true;
        }
        else {
            showPause = false;
        }
        // Play and pause are always set opposite to each other; each button is looked up once and
        // cached.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Chooses icon and tint by mode: OFF and any unknown value show the plain repeat icon in the
     * inactive tint, ONE_TRACK the repeat-one icon in the active tint, ALL_TRACKS the plain icon
     * in the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Re-finds the seek bar on every call, since onStop clears the field. It is enabled only while
     * the service holds this playlist: the maximum becomes the service's duration, progress and
     * both labels take the current values, and the one-second ticker starts if playing. Otherwise
     * the bar is disabled and left as it was.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the cached view is null, which
                    // playTrackAt and onStop arrange.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00, and a -1 position sets
                    // progress 0.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags seek, and only while
                // the service still holds this playlist; the elapsed label follows the thumb
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio305532.this.audioService != null) {
                            if (Audio305532.this.isCurrentPlaylistPlaying()) {
                                Audio305532.this.audioService.seekTo(progress);
                            }
                            Audio305532.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The play/pause pair is updated last, from the service's current playing flag.
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive tint; SHUFFLE only switches
     * to the active tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Stores the pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted before
     * setItemAsSound. If already granted, the sound is set right away and the pending values
     * cleared. If not, a rationale dialog is shown when the system asks for one, otherwise the
     * request is made directly, and onRequestPermissionsResult finishes the job.
     */
    private void withStoragePermission(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        // The permission request code is the context-menu code (1 to 3),
        // which onRequestPermissionsResult maps back to a sound type.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio305532.this.pendingRingtoneType = -1;
                                Audio305532.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio305532.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio305532.this.pendingRingtoneType);
                                break;
                            }
                            default: {
                                Audio305532.this.pendingRingtoneType = -1;
                                Audio305532.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio305532.this.pendingRingtoneType = -1;
                        Audio305532.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
            }
        }
        else {
            // Permission request codes 1..3 map to ringtone, notification and alarm sound types.
            switch (pendingRingtoneType) {
                case 1: {
                    this.setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * A negative position, such as the -1 RecyclerView uses for no position, is ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventPrefix();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Builds a track's context menu. Each entry's group id is the action code and its item id the
     * playlist position, which onContextItemSelected reads back. Only a valid position gets
     * entries; a null item gets the generic title and no info entry, while sound and share entries
     * still follow their flags.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setItemAsSound.
            if (this.ringtoneMenuEnabled && this.hasPhoneFeature()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Title string used wherever this screen reports analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio305532_activity_title);
    }
    
    /**
     * Type label reported with analytics events.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Class names of the screens that may act as this one's parent, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Delegates to the shared ParentChecker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio305532.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Handles the return from the system write-settings screen (request code 50). If writing is
     * now allowed and a request is still pending, it moves on to the storage permission step; if
     * not, the pending request is dropped. Every code, 50 included, is passed to the superclass
     * afterwards.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.withStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Routes clicks from the control bar; views without a matching id do nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this screen's playlist to the service first, so it takes
                    // the service over from any other playlist, then starts the local current
                    // index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist it changes tracks itself; otherwise only
                // the local cursor moves and the list is redrawn, without starting playback.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the stored value, not on the playlist
                // field.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (this.loadRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Dispatches context menu picks using the group id as the action code and the item id as the
     * playlist position. Item id -1 has no position and goes to the superclass, as do unknown
     * groups. Every handled group returns true, even when its guard prevented any action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Sound types 1 to 3 pass the write-settings check first; when writing is already
            // allowed they go straight to the storage permission step.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.withStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.withStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.withStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // describeTrack gives the full share line; an empty result falls back
                            // to the listening_to text built around the app name resource.
                            String shareText = this.describeTrack(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { ColorResolver.resolve(this, this.appNameResId) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is parked in pendingTrackItem for onPrepareDialog, which starts
                        // the fetch when dialog 3 is shown.
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Only cacheable, non-live items are downloaded. With a bound cache service
                    // the call is direct; otherwise a DOWNLOAD intent starts the service with the
                    // URI and the autoplay flag, true for this entry and false for the next one.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(item.uri, false, true);
                        }
                        else {
                            final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        getEventPrefix();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(item.uri, false, false);
                        }
                        else {
                            final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one the pick is ignored.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14: {
                // This group and the next both just play the chosen row.
                this.playTrackAt(itemId);
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrackAt(itemId);
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only on the row that is current in the service's playlist,
                // and only when the service holds this playlist.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    // For the row the service is on, playback returns to the start and, with a
                    // bound cache service, the item's recorded size is reset to 0. For any other
                    // row only the size reset happens; without a cache service nothing changes and
                    // the list is not redrawn.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deletion goes through the bound cache service when present, or through a
                        // DELETE intent that starts it.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                        }
                        else {
                            final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    /**
     * Builds the screen: inflates the control bar into its stub, wires the buttons to onClick,
     * sets up the list, restores the track info state from a saved bundle, obtains the playlist in
     * one of three ways, and finally sets volume control, ads, rotation and theme colors.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio305532_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout;
            // onToolbarSwatchReady looks up music_controls by that id.
            viewStub.setInflatedId(View.NO_ID);
            // When the stub produces no view the stub is hidden; later button lookups then return
            // null, which every use here checks.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance; -1 marks it as not yet resolved.
        if (this.appNameResId == -1) {
            this.appNameResId = ColorResolver.resolve(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // restoringTrackInfo becomes true when the dialog was showing or a fetch was in
            // progress when state was saved.
            final boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingTrackItem != null ? true : showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restores the title text before any service data arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        // Autostart is allowed only for a fresh start; a recreated activity leaves playback as it
        // was.
        this.shouldAutoStart = bundle == null;
        // While the manager is already loading, no second request is sent and the receiver picks
        // up its result. Otherwise an expandable playlist is loaded from Audio305532_playlist.json
        // through the manager, and a plain one is built here from the four resource arrays and
        // shown at once.
        if (!Audio305532_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305532_track_types, R.array.Audio305532_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A cached playlist may be up to one day old unless track info is being restored.
                final long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.action.LOAD", null, this, Audio305532_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305532_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            }
            else {
                final Playlist.PlaylistExpander owner = new Playlist.PlaylistExpander(this);
                owner.playlistId = "Audio305532/playlist_788346_504518_305532";
                // addTracks reads the files, titles, descriptions and types arrays, the same four
                // resource ids expandPlaylist sends to the manager.
                final Playlist.PlaylistExpander expander = owner.addTracks(this, R.array.Audio305532_track_files, R.array.Audio305532_track_titles, R.array.Audio305532_track_descriptions, R.array.Audio305532_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.loadShuffleMode();
                expander.repeatMode = this.loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                // refreshList can autostart track 0 here only if the service is already connected;
                // otherwise the connection callback does it.
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                // With no bundle to restore them from, the expandable and refresh flags are
                // recomputed from the arrays.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305532_track_types, R.array.Audio305532_track_files);
            }
            if (Audio305532_PlaylistManager.isExpanding(this)) {
                this.showRefreshing();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        // window is the WINDOW_SERVICE name.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme-based colors; onToolbarSwatchReady calls again with the toolbar's
        // text color.
        this.applyThemeColors(-1);
    }
    
    /**
     * Dialog 3 is the indeterminate progress shown while track info is fetched; cancelling it
     * cancels the task and removes the dialog so it is rebuilt next time. Dialog 2 shows the info;
     * both its OK button and cancelling clear showingTrackInfo so it is not reopened after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio305532.this.trackInfoTask != null) {
                            Audio305532.this.trackInfoTask.cancel(true);
                            Audio305532.this.trackInfoTask = null;
                            Audio305532.this.pendingTrackItem = null;
                            Audio305532.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The view is kept in trackInfoView, which onPrepareDialog fills and
                // onSaveInstanceState reads the scroll position from.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio305532.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio305532.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    /**
     * Inflates the list menu, then keeps or removes the share and refresh items. A spinner
     * requested before the menu existed is started now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshing();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Cancels any running info fetch, stops the blink timer and drops the service reference;
     * bindings and receivers are released earlier in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.blinkTask.stop();
        this.audioService = null;
    }
    
    /**
     * Handles toolbar menu picks; anything not handled here falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only ever shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is stored before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat choices from the menu apply only when a playlist exists and show no toast.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String listening_to = "";
                // Share text prefers the service's now-playing text, skipped when it equals
                // no_track, followed by the current item's URL. Without a track in the service the
                // local current item is described instead, and with nothing at all the screen
                // title fills the listening_to text.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        listening_to = this.getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (listening_to.length() > 0) {
                            listening_to += " ";
                        }
                        listening_to = listening_to + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listening_to = this.describeTrack(this.playlist.getCurrentItem());
                }
                final String shareText = listening_to.length() == 0
                        ? this.getString(R.string.listening_to, new Object[] { this.getString(R.string.Audio305532_activity_title) })
                        : listening_to;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                // Stop is sent to the service when present; the item counts as handled either way.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }
    
    /**
     * For dialog 2, fills the title and shows each of artist, album, year, stream stats and
     * description only when it has text. For dialog 3, starts the fetch that later calls
     * showTrackInfo: a stream fetch for live items with a new URI, an asset fetch for packaged
     * files, and a remote fetch for anything else.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Sections with empty text are set GONE together with their heading and divider
            // line.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        // An empty title shows the track_has_no_title text instead.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the dialog has laid out its new
                            // text, so the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio305532.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    // A live URI already known to return nothing skips the network and shows empty
                    // info straight away.
                    if (this.isNewBadUrl(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final Audio305532TrackCallback remoteTrackInfoListener = new Audio305532TrackCallback(this, pendingTrackItem);
                        final StreamTrackInfoTask trackInfoTask = new StreamTrackInfoTask(remoteTrackInfoListener);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[] { pendingTrackItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackItem = pendingTrackItem;
                    final TrackInfoListener fileTrackInfoListener = new Audio305532TrackInfoListener(this, pendingTrackItem);
                    if (pendingTrackItem.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileTrackInfoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String url = pendingTrackItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a folder: folder
                            // audio and uri a.mp3 give audio/a.mp3, and with no folder the path is
                            // just a.mp3.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // runnable built with the item is posted to the handler in place of
                            // the fetch result.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio305532ShowTrackInfoRunnable(this, pendingTrackItem));
                            }
                        }
                    }
                    else {
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(fileTrackInfoListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { pendingTrackItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                // With no pending item there is nothing to fetch, so a failure runnable is posted
                // instead.
                this.handler.post(new Audio305532TrackInfoFailureRunnable(this));
            }
        }
    }
    
    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat value checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleChoice = subMenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId;
                switch (this.loadRepeatMode()) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(checkedId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes are the sound type codes 1 to 3 passed by withStoragePermission; a grant sets
     * the pending track as that sound. Other codes go to the superclass, and the pending request
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Ads are refreshed on return only in the expandable-playlist case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Called when the activity is recreated for a configuration change; the flag is set before
     * passing on to the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the track info and menu state that onCreate reads back, so the keys here must match
     * those reads. The pending item is stored only when present, and the scroll offset only while
     * the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds both services and registers the three receivers, each guarded so nothing is done
     * twice, then refreshes the seek bar from whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // PLAYER_TYPE 0 is the same value the play button sends.
            final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. Playback is requested
            // separately through startService.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!this.cacheBound) {
            // bindService returns whether a bind was started; the flag is set from that so onStop
            // unbinds even before the connection arrives.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls each one, so every onStart pairs with one onStop.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updateSeekBar();
    }
    
    /**
     * Releases everything onStart set up, saving an expandable playlist first unless the manager
     * is already saving it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio305532_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A completed or still pending bind is undone here.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so later code looks them up again and reapplies service data.
        this.trackTitleView = null;
        this.seekBar = null;
        // Clears both a running spinner and any deferred spinner request.
        this.hideRefreshing();
    }
    
    /**
     * A swatch of -1 leaves the control bar background alone; the text color goes to
     * applyThemeColors, where -1 again means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.controlsBackgroundColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Base-class hook that supplies this screen's layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
        }
    }
    
    /**
     * Reacts to the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
     * current playlist, reapply the stored modes, sync it into the service and redraw; LOADED also
     * saves it and restores the seek bar and blink, EXPANDED stops the spinner. NOT_LOADED
     * triggers an expand, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // assignToService is computed before this.playlist is replaced: it drops to 0 when
            // there is no service, or when the service holds a playlist that is not isSameAs the
            // old local one. It stays 1, for instance, when the service has no playlist yet.
            int assignToService = 1;
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio305532.this.audioService == null
                        || Audio305532.this.audioService.getPlaylist() != null && !Audio305532.this.audioService.getPlaylist().isSameAs(Audio305532.this.playlist)) {
                    assignToService = 0;
                }
                final Playlist.RepeatMode loadRepeatMode = Audio305532.this.loadRepeatMode();
                final Playlist.ShuffleMode loadShuffleMode = Audio305532.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio305532_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio305532.this.playlist = currentPlaylist;
                    Audio305532.this.playlist.repeatMode = loadRepeatMode;
                    Audio305532.this.playlist.shuffleMode = loadShuffleMode;
                    // syncServicePlaylist may already hand the playlist over; the assignment below
                    // repeats it only when the service was free or held the old local playlist.
                    Audio305532.this.syncServicePlaylist(Audio305532.this.playlist);
                    Audio305532.this.refreshList();
                    Audio305532.this.updateModeIndicators();
                    // Saving right after load writes the playlist with the stored modes applied.
                    Audio305532.this.savePlaylist();
                    if (assignToService != 0) {
                        Audio305532.this.audioService.setPlaylist(Audio305532.this.playlist);
                        Audio305532.this.audioService.startIndex = 0;
                    }
                    Audio305532.this.updateSeekBar();
                    // A paused service on this playlist restarts the elapsed-time blink.
                    if (Audio305532.this.audioService != null && Audio305532.this.isCurrentPlaylistPlaying()
                            && Audio305532.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio305532.this.startBlinking();
                    }
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                Audio305532.this.expandPlaylist();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio305532.this.audioService == null
                        || Audio305532.this.audioService.getPlaylist() != null && !Audio305532.this.audioService.getPlaylist().isSameAs(Audio305532.this.playlist)) {
                    assignToService = 0;
                }
                final Playlist.RepeatMode repeatMode = Audio305532.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio305532.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio305532_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio305532.this.playlist = currentPlaylist;
                    Audio305532.this.playlist.repeatMode = repeatMode;
                    Audio305532.this.playlist.shuffleMode = shuffleMode;
                    Audio305532.this.syncServicePlaylist(Audio305532.this.playlist);
                    Audio305532.this.refreshList();
                    Audio305532.this.updateModeIndicators();
                    if (assignToService != 0) {
                        Audio305532.this.audioService.setPlaylist(Audio305532.this.playlist);
                        Audio305532.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                Audio305532.this.hideRefreshing();
            }
            else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status is acted on; a status name that is not a
                // PlaylistStatus constant makes valueOf throw.
                final String stringExtra = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio305532.this.hideRefreshing();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Mirrors AudioService broadcasts into the control bar, but only while the service holds this
     * playlist; broadcasts about any other playlist are ignored entirely. Each state change also
     * redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio305532.this.isCurrentPlaylistPlaying()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Preparing shows the new title and the pause button and resets progress
                        // to zero.
                        case Preparing: {
                            if (Audio305532.this.audioService != null) {
                                Audio305532.this.setTrackTitle(Audio305532.this.audioService.getNowPlayingText());
                            }
                            Audio305532.this.updatePlayPauseVisibility(true);
                            Audio305532.this.stopBlinking();
                            if (Audio305532.this.seekBar != null) {
                                Audio305532.this.seekBar.setProgress(0);
                            }
                            Audio305532.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets progress and shows play; a title other than no_track is
                        // blanked.
                        case Stopped: {
                            Audio305532.this.resetProgress();
                            Audio305532.this.updatePlayPauseVisibility(false);
                            Audio305532.this.stopBlinking();
                            if (Audio305532.this.statusText != null
                                    && !Audio305532.this.statusText.equals(Audio305532.this.getString(R.string.no_track))) {
                                Audio305532.this.setTrackTitle("");
                            }
                            break;
                        }
                        // Playing reloads the whole seek bar, which also restarts the one-second
                        // ticker.
                        case Playing: {
                            Audio305532.this.updateSeekBar();
                            Audio305532.this.updatePlayPauseVisibility(true);
                            Audio305532.this.stopBlinking();
                            break;
                        }
                        // Paused shows play and starts the blink.
                        case Paused: {
                            Audio305532.this.updatePlayPauseVisibility(false);
                            Audio305532.this.startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = Audio305532.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio305532.this.seekBar != null) {
                        // A POSITION_CHANGED without the extra moves the bar to 0.
                        final int intExtra = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305532.this.seekBar.setProgress(intExtra);
                        Audio305532.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes no_track. Non-empty text is blanked when the
                    // service is stopped and the title is not no_track, so a stopped player shows
                    // an empty title.
                    String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Audio305532.this.audioService != null && Audio305532.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio305532.this.statusText != null
                                && !Audio305532.this.statusText.equals(Audio305532.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = Audio305532.this.getString(R.string.no_track);
                    }
                    Audio305532.this.setTrackTitle(text);
                }
                else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is received but not acted on; ERROR shows its message, when
                    // present, as the title.
                    final String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio305532.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Background pass over the playlist that brings cache entries in line with files on disk and
     * with the player. The activity field must be set before execute, because doInBackground reads
     * it directly. The result is a Boolean telling whether any entry changed, and the loops stop
     * early once cancel has been called.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio305532 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist the current item is the empty item,
                    // so no row counts as current.
                    final AudioItem currentItem = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A completed entry whose file is no longer available is marked incomplete.
                                if (cacheItem.complete && !(storageAvailable && this.activity.cachedFileExists(url))) {
                                    this.activity.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries of cacheable non-live
                                // items are started without autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; each of these marks the pass as
                            // changed even if the entry already held that state.
                            if (matches && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the completeness check runs.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.containsItem(url) && this.activity.audioCacheService.getCacheItem(url).complete
                                    && !(storageAvailable && this.activity.cachedFileExists(url))) {
                                this.activity.audioCacheService.setItemComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Redraws the list only when the pass was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
