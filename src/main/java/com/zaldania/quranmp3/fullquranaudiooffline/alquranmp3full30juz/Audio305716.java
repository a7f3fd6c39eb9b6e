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
import android.content.res.Resources;
import android.graphics.Color;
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

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioService.PlaybackState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.CacheItem.CacheState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.AdvanceReason;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.RepeatMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen that shows one fixed playlist and drives AudioService playback for it. The activity keeps
 * its own Playlist. When the player holds a list with the same tracks, the activity takes the
 * player's copy, so both share one current index and one playback state. The same screen also
 * hands tracks to SetRingtoneService, after getting the write-settings and storage permissions.
 */
public class Audio305716 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    // Dialog identifiers.
    private static final int TrackInfoDialogId = 2;
    private static final int TrackInfoProgressDialogId = 3;

    // Request code for the write settings screen.
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    // Pending sound request types, also used as permission request codes.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 3;

    private static final String SHARE_MIME_TYPE = "text/plain";

    // Preferences holding the shuffle and repeat modes.
    private static final String PREFERENCES_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Fields that represent the player and its status:

    private static boolean debugFlag = true;

    private static ParentChecker sharedHelper = new ParentChecker();
    private int toolbarColor;
    /**
     * Color.WHITE here means "not resolved yet". onCreate replaces it with the ColorResolver value
     * only while it still equals white.
     */
    int defaultColor = Color.WHITE;

    // Pending ringtone request type and track index; -1 means none.
    private int pendingType = -1;
    private int pendingPosition = -1;
    // The playback type selected by the user in the preferences
    private PlayerType playerType = PlayerType.STREAM;
    // Reusable toast.
    private Toast toast = null;

    /**
     * Color.WHITE is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF: white at alpha 0xDF, about 87
     * percent opaque. Because this differs from Color.WHITE, it never matches the value this class
     * treats as "no color chosen".
     */
    private int accentColor = Color.WHITE & 0xDFFFFFFF;
    private int tintColor = Color.WHITE & 0xDFFFFFFF;

    // Which context menu and action bar options are offered.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    // Audio playback service.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when we're bound to the service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Set service bound.
            serviceBound = true;

            // Runs before the playlist handover below, so it reflects whatever list the player
            // held at connect time.
            updateSeekBar();
            // If currently paused, run the blinker to show the
            // time for better visibility.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // Give the player our playlist if it has none,
            // or use the player's copy if it holds the same list.
            if (playlist != null && audioService != null) {
                // There are three cases. If the player has no tracks, it takes ours, starting at
                // the top without autoplay. If it holds the same tracks, we adopt its copy so
                // index and state are shared. If it holds another list, that list is left
                // untouched.
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(aPlaylist)) {
                    // If they are the same list, we'll use the player's copy.
                    playlist = aPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Replace the adapter playlist with the player's copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // playTrackAt reads tracks from the adapter, so the adapter must hold the same
                    // object the player uses.
                    if (adapter != null) adapter.setPlaylist(aPlaylist);
                }

                // Autoplay happens once per fresh launch. The flag is cleared so a later
                // reconnect, as after onStop and onStart, does not restart playback.
                // refreshPlaylistView checks the same flag for the case where the playlist arrives
                // after the service.
                // As there, a service playing or paused on this same playlist is left alone.
                if (freshStart) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    freshStart = false;
                }
            }

            // Update shuffle indicator.
            updateShuffleIndicator(getShuffleMode());

            // Update repeat indicator.
            updateRepeatIndicator(getRepeatMode());
        }


        // Called when the connection to the service is lost.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Audio caching service.
    private boolean cacheServiceBound = false;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when we're bound to the service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Set service bound.
            cacheServiceBound = true;

            // The cache state is read from a file named after this screen as soon as the service
            // is available.
            cacheService.switchCache("Audio305716_cache.dat");
        }


        // Called when the connection to the service is lost.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
            cacheLoader = null;
        }
    };

    private AudioService audioService;
    private AudioCacheService cacheService;

    // Playlist manager broadcast receiver.
    private PlaylistManagerReceiver playlistManagerReceiver;

    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean freshStart;
    private boolean retainingConfig;
    private Playlist playlist;
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    TrackInfoTask trackInfoTask;
    private boolean refreshSpinning;
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private ImageButton playButton;
    private boolean blinkState = false;
    private TextView currentTimeView;
    /**
     * blinkState holds the visibility to apply on the next tick: true shows the field and false
     * hides it, and each tick flips it. Stopping the blinker alone could leave the field hidden,
     * so every stop below also sets the field visible.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable() {
        @Override
        public final void run() {
            // Toggle the visibility of the current time indicator
            // to make it blink.
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    } );

    /**
     * Posts itself again every 1000 ms while the player is playing and stops rescheduling
     * otherwise. onStop sets seekBar to null, which also ends the chain on the next run.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the seekbar and the current position indicator.
                    int seekPosition = audioService.getPosition();
                    // -1 means the player has no position yet; the time text then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // If we are still playing, continue getting the position periodically.
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(seekUpdater, delay);
                    }
                }
            }
        }
    };

    /**
     * Example: title "T", artist "A", no album and year "Y" give "T (A, Y)". A remote item also
     * gets its URI appended after a space. With no title, the URI alone is used. A null item or an
     * empty URI gives an empty name. The result always goes through the listening_to format
     * string.
     */
    private String describeItem(AudioItem item) {
        // Build the description of this item.
        String text = "";
        String primaryText = null;
        if (item != null) {
            // Primary name.
            primaryText = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // If there is no primary text, use the filename.
            // Otherwise, tack on the secondary names, if any.
            if (primaryText != null && primaryText.length() > 0) {
                if (hasArtist || hasAlbum || hasYear) {
                    primaryText += " (";
                    if (hasArtist) {
                        primaryText += artist;
                        if (hasAlbum) primaryText += ", " + album;
                        if (hasYear) primaryText += ", " + year;
                    }
                    else if (hasAlbum) {
                        primaryText += album;
                        if (hasYear) primaryText += ", " + year;
                    }
                    else if (hasYear) {
                        primaryText += year;
                    }

                    primaryText += ")";
                }

                // If the item is remote, append its address as well.
                if (item.isCacheable()) {
                    if (primaryText.length() > 0) primaryText += " ";
                    primaryText += item.uri;
                }
            }
            else {
                // Use the file name if we have no primary name.
                primaryText = item.uri;
                // Keeps primaryText non-null so the length check below cannot throw.
                if (primaryText == null || primaryText.length() <= 0) primaryText = "";
            }

            if (primaryText.length() > 0) text = primaryText;
        }

        String result = getString(R.string.listening_to, text);
        return result;
    }

    /**
     * A null html never counts as new. The track-info flow uses this check to skip fetching stream
     * metadata again for a URI equal to lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        // True if the html differs from the last saved html.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Saves the first fully visible row as "listIndex". A value of -1, meaning no row is fully
     * visible, is stored as 0. Playback state and current track are written only when a playlist
     * exists. commit() writes synchronously, so the values are stored before the method returns.
     */
    private void savePlaybackState() {
        // If we have a layout manager, get the current list position
        // and save it as the last position.
        if (layoutManager != null) {
            int currentFirstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentFirstVisibleItem == -1) currentFirstVisibleItem = 0;
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentFirstVisibleItem);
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
    public final void onItemClick(int position) {
        // If the position is valid, play the corresponding track.
        if (position >= 0) {
            // Play the currently selected track.
            playTrackAt(position);

            // Analytics event category and label.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group ID selects the action in onContextItemSelected and the item ID carries the track
     * position. Each menu item therefore knows its track without extra state.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Do nothing if we don't have a playlist or the index is not valid.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone, notification, alarm and share options.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns true below API 23 without asking. From API 23 on, the answer depends on the user's
     * toggle in system settings.
     */
    private boolean canWriteSettings() {
        // Permissions were automatically granted in older versions of Android.
        boolean result = true;

        // Check if we can write settings in Marshmallow and newer versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this,"material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();

        // Get the list of possible parent class names to look for.
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected void setContentView() {
        // Set the content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony. It hides the ringtone menu entry and makes
     * setAsRingtoneOrSound refuse ringtones. Notification and alarm sounds are not affected.
     */
    private boolean hasTelephony() {
        boolean result;

        // Get the telephony service from the context.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            // Assume the device has telephony if we have no idea.
            result = true;
        }
        else {
            // If there is no telephony support, we can't set the ringtone.
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Standard create.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305716_activity_title);

        // Inflate the music controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the ID from its own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                // If there was an error, make sure the view stub is not visible.
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get the button control references
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler. The view is used without a null check here and in
        // playTrackAt.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // This setting should improve performance if the contents do not change the layout size.
        recyclerView.setHasFixedSize(true);

        // Use a linear list layout.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. Any value other than Color.WHITE means it has already been resolved and
        // is kept.
        if (defaultColor == Color.WHITE) defaultColor = ColorResolver.resolve(this);

        boolean trackInfoRetrieved = false;
        // If there is saved instance state, restore the track information first.
        if (savedInstanceState != null) {
            // Restore the activity state if it was showing track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restore the last html value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If we were getting track info, restore the track info item.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) trackInfoRetrieved = true;

            trackInfoTitle  = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum  = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear   = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            // Restore the refresh action state.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If this is a fresh start, we will start playing automatically.
        freshStart = savedInstanceState == null;

        // If the playlist manager is loading the playlist, we'll let it do the work.
        if (!Audio305716_PlaylistManager.isLoading(this) ) {
            // An expandable list is loaded asynchronously by the playlist manager and delivered by
            // broadcast. A list that is not expandable is built right here from the resource
            // arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305716_track_types, R.array.Audio305716_track_files);
            // needsRefresh keeps the refresh item in the options menu, which lets the user rebuild
            // the list through expandPlaylist.
            if (playlistExpandable) {
                // If we have content that needs to be expanded, try to load the playlist file.
                needsRefresh = true;

                // If we are getting track info or have it, accept any saved playlist age.
                long maxAgeMilliseconds = (!showingTrackInfo && !trackInfoRetrieved) ? DateUtils.DAY_IN_MILLIS : 0L;

                // Start the service that loads the playlist.
                Intent playlistIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.action.LOAD",
                        null, this, Audio305716_PlaylistManager.class);
                // savePlaylistFile and expandPlaylist use the same file name, so the list saved on
                // stop is the one loaded here.
                playlistIntent.putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305716_playlist.json");
                playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliseconds);
                startService(playlistIntent);
            } else {
                // Otherwise create a complete playlist synchronously.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Kept equal to the path in expandPlaylist, which builds the same list through the
                // playlist manager.
                expander.playlistId = "Audio305716/playlist_788346_504518_305716";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio305716_track_files, R.array.Audio305716_track_titles, R.array.Audio305716_track_descriptions,
                        R.array.Audio305716_track_types);
                // Shuffle and repeat come from preferences, so a rebuilt list keeps the user's
                // last choice.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                // Refresh the playlist view.
                refreshPlaylistView();
            }
        }
        else {
            // Otherwise, the loader is already running, so just enable the pending refresh.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305716_track_types, R.array.Audio305716_track_files);
                needsRefresh = playlistExpandable;
            }

            // Start showing progress if we are expanding the playlist.
            if (Audio305716_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Make the volume buttons change music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // Get the display rotation and store it.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // lastRotation stays -1 when no display is available.
            lastRotation = display.getRotation();
        }

        // Apply the toolbar color scheme.
        applyToolbarTheme(Color.WHITE);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch color of Color.WHITE means no preferred color, so the controls keep their
        // layout background. The text color is applied either way.
        if (color != Color.WHITE) {
            // Save the preferred toolbar color.
            toolbarColor = color;

            // Color the music controls background.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the toolbar color scheme.
        applyToolbarTheme(textColor);
    }


    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Standard pause.
        super.onPause();

        // Save the list position and playback state.
        savePlaybackState();

        // Clear the retained-configuration flag.
        if (retainingConfig) {
            retainingConfig = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // If we are getting track info, save it so we can resume.
        if (trackInfoItem != null) {
            // AudioItem is stored as a Parcelable. onCreate reads it back under the same key and
            // treats a non-null item as a track-info request in progress, which changes the
            // playlist age it accepts.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Save the track info parameters.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is saved only while the dialog is showing; otherwise onCreate falls
        // back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the track info view.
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

        // Save the refresh action state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Do the default state restore.
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Standard start.
        super.onStart();

        // Establish current player type.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service so we can communicate with it.
        if (!serviceBound && !serviceBinding) {
            // Indicate that we are binding the player.
            serviceBinding = true;

                Intent startServiceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                        null, this, AudioService.class);
                startServiceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our audio state broadcast receiver if we can.
        if (audioServiceReceiver == null) {
            // Received when the audio service changes state.
            IntentFilter audioServiceReceiverFilter =
                    new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            // Received when the now playing text changes.
            audioServiceReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            // Received when the track position changes.
            audioServiceReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            // Received when the track changes.
            audioServiceReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            // Received on playback errors.
            audioServiceReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
        }

        // Register our ringtone set receiver if we can.
        if (setRingtoneReceiver == null) {
            // Received when a ringtone has been set.
            IntentFilter setRingtoneReceiverFilter =
                    new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            // Received when setting a ringtone failed.
            setRingtoneReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
        }

        // Register our playlist manager receiver if we can.
        if (playlistManagerReceiver == null) {
            // Received when the playlist has been loaded.
            IntentFilter playlistManagerReceiverFilter =
                    new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
        }

        // Update the seekbar and play/pause button.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Standard stop.
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Audio305716_PlaylistManager.isSaving(this))
            savePlaylistFile();

        // Stop cache status task if it is running.
        if (cacheStatusTask != null) {
            // Cancelled with interruption; the task also checks isCancelled between tracks.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind the audio service.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // Unregister our audio state receiver if we have one.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister our ringtone set receiver if we have one.
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister our playlist manager receiver if we have one.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop the cached view references.
        trackTitleView = null;

        // A null seekBar ends the seekUpdater chain and makes updateSeekBar look the bar up again
        // on the next start. trackTitleView is cleared above for the same reason, so the title is
        // rewritten then.
        seekBar = null;

        // Stop blinking and show the time; onServiceConnected starts the blinker again after the
        // next bind when playback is paused.
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Make sure there is no active refresh spinner.
        hideRefreshSpinner();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dlg) {
        // Prepare the dialog.
        super.onPrepareDialog(dialogId, dlg);

        // Prepare the track info dialog.
        if (dialogId == TrackInfoDialogId) {
            // The dialog content is filled in on every show. Each field is hidden together with
            // its heading and separator line when its value is empty, so no blank row appears.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }

                // Hide or show the artist field based on the presence of artist name.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                // Hide or show the album field based on the presence of album name.
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                // Hide or show the year field based on the presence of year name.
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                // Hide or show the shoutcast field based on the presence of shoutcast info.
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                // Hide or show the description field based on the presence of description info.
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position of the track info dialog.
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
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }

            }
        }
        // Prepare the progress dialog.
        else if (dialogId == TrackInfoProgressDialogId) {
            // The item was set by the track-info menu entry or restored from saved state. Without
            // it, only an error toast is shown.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Stream metadata is fetched only when the URI differs from lastBadHtml.
                    // Otherwise the dialog opens at once with empty metadata.
                    boolean updateNeeded = isNewBadHtml(item.uri);
                    if (updateNeeded) {
                        // Save the item being updated.
                        trackInfoItem = item;

                        // Get the stream metadata.
                        RemoteTrackInfoTask.Listener listener = new RemoteTrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                // Show the metadata (empty after a failed lookup).
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 keep the returned page in lastBadHtml.
                                if (code == -1 || code == -3) lastBadHtml = html;
                            }
                        };
                        trackInfoTask = new StreamTrackInfoTask(listener);
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    // Save the item being updated.
                    trackInfoItem = item;

                    // Get the track metadata.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Show the metadata in the UI thread. Without info, artist, album and
                            // year are left empty.
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(TrackInfoProgressDialogId);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TrackInfoDialogId);
                                }
                            });
                        }
                    };
                    if (item.isAsset()) {
                        trackInfoTask = new AssetTrackInfoTask(listener);
                        try {
                            String path = item.uri;

                            // Prefix the playlist folder if we have one.
                            String directory = playlist != null ? playlist.folder : null;
                            if (directory != null &&
                                    !"".equals(directory)) {
                                path = directory + "/" + path;
                            }

                            AssetFileDescriptor assetFD = getAssets().openFd(path);
                            trackInfoTask.execute(new AssetFileDescriptor[]{assetFD});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // Task and item are cleared before the error is shown, so the next
                            // request starts from a clean state.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Report the failure in the UI thread.
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Remove the progress dialog.
                                    removeDialog(TrackInfoProgressDialogId);

                                    // Display an error indicating the track info file failed to load.
                                    String extraInfo = item.uri;
                                    if (extraInfo == null) extraInfo = "";
                                    showToast(getString(R.string.error_track_info_file_load_failed,
                                            extraInfo));
                                }
                            });
                        }
                    } else {
                        trackInfoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // If there is no track, report it in the UI thread.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Remove the progress dialog.
                        removeDialog(TrackInfoProgressDialogId);

                        // Display an error indicating there is no track to display metadata for.
                        showToast(getString(R.string.no_track_info_for_null_track));
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Standard destroy.
        super.onDestroy();

        // Cancel any ongoing track info task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;


        // Clear the audio service.
        audioService = null;

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Declare a return value.
        Dialog result = null;

        if (id == TrackInfoDialogId) {
            // Use the track info layout as the dialog view.
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            result = (new android.support.v7.app.AlertDialog.Builder(this))
                    .setTitle(R.string.audio_context_menu_track_info).setView( trackInfoView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Clearing showingTrackInfo here and on cancel stops the dialog from
                            // being shown again and its scroll position from being saved after it
                            // was dismissed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        else if (id == TrackInfoProgressDialogId) {
            // Use the progress dialog resource for the progress dialog.
            ProgressDialog pDialog = new ProgressDialog(this);
            result = pDialog;
            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            // Cancelling stops the task and removes the dialog, so the next request builds a fresh
            // one. With no task running, nothing happens.
            pDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(TrackInfoProgressDialogId);
                    }
                }
            });
        }

        // If we don't have a dialog yet, use the default dialog creator.
        if (result == null) result = super.onCreateDialog(id);

        // Done.
        return result;
    }


    /**
     * Clears the task state at once, then does the dialog work through the handler. The handler
     * was created with the activity, so that work runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // No task is running.
        trackInfoTask = null;
        trackInfoItem = null;

        // Process the dialog removal and data population in the UI thread.
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                // Remove the progress dialog.
                removeDialog(TrackInfoProgressDialogId);

                // Update the metadata fields.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String NL = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0)
                        trackInfoTitle  = item.title + NL + NL +
                                metadata.getSongTitle();
                    else
                        trackInfoTitle = item.title;
                    // The text is built from these parts, each on its own line using the platform
                    // line separator: online or offline status (non-zero status means online),
                    // current and unique listeners, peak listeners, maximum listeners, and
                    // bitrate.
                    trackInfoShoutcast = (metadata.status != 0?
                            getString(R.string.metadata_status_online):
                            getString(R.string.metadata_status_offline)) + NL +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + NL +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + NL +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + NL +
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Each new result opens at the top. A restored scroll value is kept only when the
                // same dialog is recreated.
                trackInfoScrollY = 0;

                // Indicate that we are showing track info.
                showingTrackInfo = true;

                // Display the track info dialog.
                showDialog(TrackInfoDialogId);

                // Empty metadata marks the URI as bad, so it is not fetched again.
                if ((metadata == null || metadata == TrackMetadata.empty()) && isNewBadHtml(item.uri))
                    lastBadHtml = item.uri;
            }
        });
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305716_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Configure current shuffle mode menu item.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            // Get the current shuffle mode and check its menu item.
            SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                int menuItemId = 0;
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == ShuffleMode.SEQUENTIAL)
                    menuItemId = R.id.shuffle_mode_off;
                else
                    menuItemId = R.id.shuffle_mode_on;
                MenuItem currentShuffleModeMenuItem = shuffleModeSubmenu.findItem(menuItemId);
                if (currentShuffleModeMenuItem != null) {
                    currentShuffleModeMenuItem.setChecked(true);
                }
            }
        }

        // Configure current repeat mode menu item.
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            // Get the current repeat mode and check its menu item.
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                int menuItemId = 0;
                RepeatMode currentRepeatMode = getRepeatMode();
                // A repeat mode not listed here checks the "off" item.
                switch (currentRepeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem currentRepeatModeMenuItem = repeatModeSubmenu.findItem(menuItemId);
                if (currentRepeatModeMenuItem != null) {
                    currentRepeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If this is the write settings activity, continue with the sound type.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {

            // Both pending values must still be set; a request cleared by a dialog in the meantime
            // is dropped. resultCode is not read; canWrite is checked again instead. The next step
            // still needs storage permission, so it goes through handleStoragePermission rather
            // than straight to setAsRingtoneOrSound.
            boolean havePermission = canWriteSettings();
            if (havePermission) {
                // If the pending type is valid, process using it.
                if (pendingType != -1 && pendingPosition != -1) handleStoragePermission(pendingType, pendingPosition);
            }
            else {
                // Clear the pending values since we don't have permission.
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        // Let the base handle anything else.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu options.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If we need a share button in the action bar, set the button's behavior.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // No share button is needed, so remove it.
            menu.removeItem(R.id.share);
        }

        // If we need a refresh button in the action bar, set the button's behavior.
        if (needsRefresh) {
            // A spinner requested before the menu existed is started now that the item can be
            // found.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) showRefreshSpinner();
        }
        else {
            // No refresh button is needed, so remove it.
            refreshMenuItem = null;
            // Without a refresh item, refreshMenuItem stays null, so later spinner requests only
            // set refreshSpinning.
            menu.removeItem(R.id.refresh);
        }

        boolean success = super.onCreateOptionsMenu(inflater, menu, false);

        // Return success result.
        return success;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Determine the desired action
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Get the title of the track to share as a message body.
                String title = "";
                // The player's now-playing text is used first; the no_track placeholder is never
                // shared. A remote current item adds its URI. Without a track in the player, the
                // current item of our playlist is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isCacheable()) {
                        if (title.length() > 0) title += " ";
                        title += currentItem.uri;

                    }
                }
                else {
                    // Otherwise describe the current item of our playlist.
                    if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        title = describeItem(currentItem);
                    }
                }
                // Fallback used when nothing could be described, so the shared text is never
                // empty.
                if (title.length() == 0) title = getString(R.string.listening_to, getString(R.string.Audio305716_activity_title));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType(SHARE_MIME_TYPE);
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.refresh:
                // Save the list state and expand the playlist again.
                savePlaybackState();
                expandPlaylist();
                result = true;

                // Analytics event category and label.
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.goto_current_track:
                // Warn that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                // Start the stop intent.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            case R.id.shuffle_mode_on:
                // Set the shuffle mode to on.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                // Set the shuffle mode to off.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Set the repeat mode to repeat all.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Set the repeat mode to repeat single.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                // Set the repeat mode to off.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
        }

        // Handle other cases.
        result = result || super.onOptionsItemSelected(item);


        // Return the result.
        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();
        // An item ID of -1 goes to the base class. Other IDs are track positions set in
        // onCreateTrackContextMenu.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    // Request permission for the sound settings if we don't have the permission.
                    // Otherwise, set the ringtone for the selected track.
                    if (ringtoneEnabled) {
                        // Setting a sound needs two steps. WRITE_SETTINGS comes first, then
                        // storage permission. Without the first, the user is sent to the settings
                        // screen and the request resumes in onActivityResult with the stored
                        // pending values.
                        if (canWriteSettings()) {
                            handleStoragePermission(RINGTONE_TYPE_RINGTONE, index);
                        } else {
                            requestSettingsPermission(RINGTONE_TYPE_RINGTONE, index);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(RINGTONE_TYPE_NOTIFICATION_SOUND, index);
                        } else {
                            requestSettingsPermission(RINGTONE_TYPE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(RINGTONE_TYPE_ALARM_SOUND, index);
                        } else {
                            requestSettingsPermission(RINGTONE_TYPE_ALARM_SOUND, index);
                        }
                    }
                    break;

                case 4: // Share
                    // Do the share if sharing is enabled and we have a playlist.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            // We have a playlist, so describe its item.
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                // Build the description of this item.
                                String text = describeItem(currentItem);

                                // Use a default message if we're not saying anything.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorResolver.resolve(Audio305716.this, defaultColor));
                                }
                                // Send the send intent with our text.
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType(SHARE_MIME_TYPE);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // No playlist means we can't do the share.
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Execute the given intent.
                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.trackInfoItem = audioItem;
                            showDialog(TrackInfoProgressDialogId);
                        }
                    }
                    break;

                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable tracks that are not streams are downloaded. A bound cache
                        // service is called directly. Otherwise an intent is sent, with AUTOPLAY
                        // true for this entry.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            // Analytics event category and label.
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent playItemIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                playItemIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                playItemIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(playItemIntent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs a bound cache service; without one, nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 19: // Remove cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 14: {
                    playTrackAt(index);

                    // Analytics event category and label.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                }
                break;

                case 15: {
                    playTrackAt(index);

                    // Analytics event category and label.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                }
                break;

                case 16: {
                    // If this is the player's list and its current track, pause it.
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Start the pause intent.
                        Intent playIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;

                case 17: {
                    // If this is the player's list and its current track, stop it.
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Start the stop intent.
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

                case 18: // Restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean playingThisList =
                                (playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index));

                        // The player seeks only when it holds this list at that row. The cached
                        // copy is restarted either way, and the list is redrawn when either step
                        // happened.
                        if (playingThisList) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }
                        if (cacheService != null) {
                            String fromUri = playlist.getUri(index);
                            cacheService.setItemSize(fromUri, 0);
                        }

                        if (playingThisList || cacheService != null) {
                            // Refresh the playlist view.
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * The playlist index is set even with no service connected, so a later press of the play
     * button starts from this track. Playback starts only with a connected service and a track at
     * that adapter position.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // Set the current track in the playlist.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = null;
        if (adapter != null) {
            currentTrack = adapter.getItem(index);
        }
        // If there is a track and a player, play it.
        if (currentTrack != null && audioService != null) {
            // The player always gets our list here, replacing any other list it held.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Audio305716.this, audioService.getClass());
            playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the view reference makes updateSeekBar write the new track's title.
            trackTitleView = null;

            // Bind the service if it is not yet bound.
            if (!serviceBound) {
                // Indicate that we are binding the player.
                serviceBinding = true;

                // audioService can still be set while not bound, as after onStop. Binding again
                // lets onServiceConnected refresh the controls.
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                // Update the seek bar and play/pause buttons.
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is kept even when the view is missing. It is saved in onSaveInstanceState and
     * compared with the no_track text by the receivers.
     */
    private void setTrackTitle(String text) {
        // Set the text into the label.

        statusText = text;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void updateSeekBar() {
        // Looked up on every call, because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Configure the seekbar based on the audio service state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Update the max of the seekbar if we have a current track.
                if (audioService.hasTrack()) {
                    // The maximum is the player's duration and the progress is its position, so
                    // both use the player's units.
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title if it isn't shown yet.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Update the current position indicator.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update the total position indicator.
                    int maxPosition = audioService.getDuration();
                    if (maxPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(maxPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If we are still playing, continue getting the position periodically.
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(seekUpdater, delay);
                    }
                }
                else {
                    // Reset the seekbar progress.
                    seekBar.setProgress(0);
                }

                // Set the seekbar listener so we can update player position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // When the position has been changed inside the seekbar,
                        // seek to the corresponding position in the player.
                        if (fromUser && audioService != null) {
                            // If this playlist is playing, move to that position.
                            // Otherwise, just move the slider display there.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Update the play and pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // If we aren't playing this playlist, disable the seekbar.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while this list is playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show pause if we are playing this playlist.
        if (!isPlaying || !isPlayingThisPlaylist()) {
            isPlaying = false;
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // Create the adapter, or give the existing one the new list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter( new PlaylistAdapter(this,
                                this, this, playlist,
                                R.layout.audio_list_row_audio305716 )
                );
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // Restore the saved list position (if any).
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                // This is the position saved by savePlaybackState, or 0 when none was saved.
                int savedIndex = savedValues.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(savedIndex);
            }
            // Autoplay on a fresh launch runs once both the list and the service exist. A stopped
            // player starts track 0. A player paused on another list switches to track 0 of ours.
            // A player paused on this list, or playing, is left alone.
            if (freshStart && playlist != null && audioService != null) {
                boolean playingThisList = (playlist.isSameAs(audioService.getPlaylist()));

                // Start playing if the player is stopped, or paused on another list.
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!playingThisList) {
                        playTrackAt(0);
                    }
                }

                freshStart = false;
            }
        }
    }

    /**
     * type must be a RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The
     * warnings below call getSoundTypeName, which throws for any other value.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        final int fileIndex = index;
        final int fileType = type;

        // Requires mounted external storage; otherwise only a warning naming the sound type is
        // shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem currentItem = null;

            // We have a playlist, so use that.
            if (playlist != null) {
                // An invalid index leaves currentItem null, which shows the could-not-get-item
                // error.
                if (playlist.isValidIndex(fileIndex)) {
                    currentItem = playlist.getItem(fileIndex);
                }

                // If we have the track from the playlist, set it as the sound.
                if (currentItem != null) {
                    // If the track is a live stream, it cannot be set as a sound.
                    if (currentItem.type.isLiveStream()) {
                        // Warn that streams can't be set as sounds.
                        Toast.makeText(Audio305716.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(fileType)),
                                Toast.LENGTH_LONG).show();
                    }
                    // Ringtones cannot be set on devices without telephony.
                    else if (!hasTelephony() && fileType == RingtoneManager.TYPE_RINGTONE) {
                        // Warn that the ringtone can't be set on this device.
                        Toast.makeText(Audio305716.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Ask the ringtone service to set the track as the given sound type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The folder is sent along with the item, because asset URIs are relative
                        // to it, as in the track-info lookup.
                        ringtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", currentItem);
                        ringtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", fileType);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist means we can't set the ringtone.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Warn that there is no external storage.
            Toast.makeText(Audio305716.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(fileType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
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

    private void handleStoragePermission(int type, int index) {
        // The request is stored before the permission check. Granting may pass through a dialog
        // and onRequestPermissionsResult, which gets only the type, as request code, and reads the
        // track position back from pendingPosition.
        pendingType = type;
        pendingPosition = index;

        // Request permission for external storage if we don't have it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain why we need the permission and ask for it if the user is ok with it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown only when the system says a rationale is due, which is usually after an
                // earlier refusal. The positive button asks again, using the pending type as
                // request code. Every other outcome drops the pending request.
                DialogInterface.OnClickListener fileListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // If permission was refused, do nothing.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for the permission.
                                ActivityCompat.requestPermissions(Audio305716.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            default:
                                // If permission was refused, do nothing.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // If permission was refused, do nothing.
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, fileListener, cancelListener);
            } else {
                // No explanation needed; ask for the permission.
                ActivityCompat.requestPermissions(Audio305716.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // The pending constants 1, 2 and 3 are not RingtoneManager types, so they are
            // translated here. RingtoneManager.TYPE_ALARM is 4. Passing RINGTONE_TYPE_ALARM_SOUND
            // (3) straight on would make getSoundTypeName throw.
            switch (type) {
                case RINGTONE_TYPE_RINGTONE:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RINGTONE_TYPE_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RINGTONE_TYPE_ALARM_SOUND:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared once the sound request has been handed on. A type outside the three known
            // values does nothing here but is cleared as well.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The pending type and position outlive the trip to the system settings screen. They are read
     * back in onActivityResult under REQUEST_CODE_MANAGE_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        // If permission was refused, do nothing.
                        pendingType = -1;
                        pendingPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the write settings screen for this app.
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package, so the settings screen
                        // opens the toggle for this app rather than a list of all apps.
                        i.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(i, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;

                    default:
                        // If permission was refused, do nothing.
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // If permission was refused, do nothing.
                pendingType = -1;
                pendingPosition = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, settingsListener, cancelListener);
    }

    /**
     * The caller supplies both listeners. Its click listener decides by button index what happens,
     * and its cancel listener clears the pending request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Show a dialog that explains the permission and asks for it.
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the pending sound type, 1 to 3, passed to requestPermissions. The
        // track position is not part of the result; it comes from pendingPosition. An empty
        // grantResults, as after an interrupted request, counts as refused.
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RINGTONE_TYPE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared for every request code, including codes passed to the
        // base class. A later result therefore never reuses an old track position.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onClick(View view) {
        // Process the control click.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Start the audio playing.
                if (audioService != null) {
                    // The player gets our list before the play intent. TRACK_INDEX is our current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Set the track index.
                    playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Set the player type.
                    playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);

                    // Analytics event category and label.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // Start the pause intent.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                // Start the stop intent.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the player holds another list, prev and next only move our index and redraw
                // the list. Playback does not start.
                if (isPlayingThisPlaylist()) {
                    // Start the play previous intent.
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else {
                    // Update the index if we have a playlist.
                    if (playlist != null) {
                        playlist.previous();
                        // Refresh the list display if there is an adapter.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        // No playlist means we can't do the transition.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Start the play next intent.
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    // Update the index if we have a playlist.
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        // Refresh the list display if there is an adapter.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        // No playlist means we can't do the transition.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggle the shuffle mode.
                ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                if (mode == ShuffleMode.SEQUENTIAL) {
                    // Display a toast describing the change.
                    String newShuffleText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, newShuffleText);
                }
                else {
                    // Display a toast describing the change.
                    String newShuffleText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, newShuffleText);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (mode) {
                    case OFF:
                        // Display a toast describing the change.
                        String newRepeatText = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, newRepeatText);
                        break;

                    case ONE_TRACK:
                        // Display a toast describing the change.
                        newRepeatText = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, newRepeatText);
                        break;

                    case ALL_TRACKS:
                        // Display a toast describing the change.
                        newRepeatText = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, newRepeatText);
                        break;

                    default:
                        // Do nothing.
                        break;
                }
            }
        }
    }

    /**
     * The saved preference wins. Because getString has a default, the fallbacks below apply only
     * when no preferences object is returned. A stored name that is not a ShuffleMode makes
     * valueOf throw IllegalArgumentException.
     */
    private ShuffleMode getShuffleMode() {
        // Get the saved shuffle mode, or the one of the playlist or player.
        ShuffleMode result = null;
        SharedPreferences savedValues = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (savedValues != null) {
            result = ShuffleMode.valueOf(
                    savedValues.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = ShuffleMode.SEQUENTIAL;
        }

        // Return the shuffle mode.
        return result;
    }

    /**
     * The saved preference wins. Because getString has a default, the fallbacks below apply only
     * when no preferences object is returned. A stored name that is not a RepeatMode makes valueOf
     * throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        // Get the saved repeat mode, or the one of the playlist or player.
        RepeatMode result = null;
        SharedPreferences savedValues = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (savedValues != null) {
            result = RepeatMode.valueOf(
                    savedValues.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = RepeatMode.OFF;
        }

        // Return the repeat mode.
        return result;
    }

    /**
     * Our list is shuffled again each time SHUFFLE is set, even if it was already shuffled. The
     * player's list gets the mode too, even when it holds a different list.
     */
    private void setShuffleMode(ShuffleMode mode, String newShuffleText) {
        // Set our playlist's shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // Get the player's current playlist if we have a player.
        Playlist currentPlaylist = null;
        if (audioService != null) currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            // Set the player's playlist to the shuffle mode, and shuffle it
            // unless it shares its order with our playlist.
            currentPlaylist.shuffleMode = mode;
            boolean shuffleCurrentPlaylist =
                    ((mode == ShuffleMode.SHUFFLE) &&
                            ((playlist == null) || !currentPlaylist.hasSameOrder(playlist)));
            if (shuffleCurrentPlaylist) currentPlaylist.shuffle();
        }

        // Update the shuffle indicator.
        updateShuffleIndicator(mode);

        // Save the playlist mode.
        SharedPreferences savedValues =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                // Stored by name. Renaming a ShuffleMode constant would make the saved value
                // unreadable for getShuffleMode.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // If there is a message for the change, show it to the user.
        if (newShuffleText != null && newShuffleText.length() > 0)
            showToast(newShuffleText);
    }

    /**
     * The mode goes to both the player and our list, so whichever of the two is used next already
     * has it.
     */
    private void setRepeatMode(RepeatMode mode, String newRepeatText) {
        // Set the player's repeat mode.
        if (audioService != null) audioService.setRepeatMode(mode);

        // Set our playlist to the repeat mode.
        if (playlist != null) playlist.repeatMode = mode;

        // Update the repeat indicator.
        updateRepeatIndicator(mode);

        // Save the repeat mode.
        SharedPreferences savedValues =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                // Stored by name. Renaming a RepeatMode constant would make the saved value
                // unreadable for getRepeatMode.
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // If there is a message for the change, show it to the user.
        if (newRepeatText != null && newRepeatText.length() > 0)
            showToast(newRepeatText);
    }

    /**
     * The list is handed over through Audio305716_PlaylistManager.setPlaylist before the save
     * intent starts the service.
     */
    private void savePlaylistFile() {
        // Start the save intent.
        Intent saveIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.action.SAVE",
                null, this, Audio305716_PlaylistManager.class);
        saveIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305716_playlist.json");
        Audio305716_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a newly loaded list to the player without losing its place. If the player holds a list
     * with different tracks, nothing changes. Otherwise the player's current track is looked up in
     * the new list: first at the player's index, if that index still holds the playing item, then
     * by item, then by URI. An index that is not valid in the new list leaves the new list's index
     * as it was. Finally, the new list takes the player's playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist aPlaylist = audioService.getPlaylist();
            if (aPlaylist != null) {
                Playlist.prepare();
                // Carrying the index over is needed only when the player holds a list other than
                // ours.
                if (!aPlaylist.matches(playlist)) {
                    // Leave the player alone if it holds a different list.
                    if (!aPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Carry the player's current track over to the new list.
                    int currentIndex = aPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            aPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Set the state of the new list to that of the player.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the player had no list; it then simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE only changes the color of the current image; the shuffle drawable itself is set in
     * the SEQUENTIAL branch.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Compares tracks, not objects, and says nothing about whether audio is running. A paused or
     * stopped player that holds the same tracks also counts.
     */
    private boolean isPlayingThisPlaylist() {
        // Determine if the audio service is playing this playlist.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void applyToolbarTheme(int textColor) {

        // Use the toolbar theme's text color unless a text color is given.
        if (textColor == Color.WHITE) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else {
            accentColor = textColor;
        }
        // The tint starts as the accent color and is adjusted only when a toolbar theme exists.
        // Without a theme, the shuffle and repeat buttons use the accent color.
        tintColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);

        // Make the play and pause buttons use the text color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Make the status label use the text color.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);

        // Make the current time use the text color.
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);

        // Make the previous and next buttons use the text color.
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Make the shuffle and repeat buttons use the tint color.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Make the total time use the text color.
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * One toast is reused, so quick mode changes replace its text instead of queueing several
     * toasts. Null or empty text shows nothing.
     */
    private void showToast(String formatString) {
        if (formatString != null && formatString.length() > 0) {
            // Create the toast the first time it is needed.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            // Display the toast with the given text.
            if (toast != null) {
                toast.setText(formatString);
                toast.show();
            }
        }
    }

    /**
     * When the refresh item does not exist yet, refreshSpinning records the request so
     * onCreateOptionsMenu can act on it. Once the request is applied, the flag is cleared.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The manager gets an empty list carrying our path, modes and name, plus the resource arrays
     * to fill it from. The file name matches the one onCreate loads.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305716_PlaylistManager.class);

        // Give the playlist manager an empty playlist with our settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305716/playlist_788346_504518_305716";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305716_PlaylistManager.setPlaylist(expander.build());

        // Set the intent data.
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305716_track_files);
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305716_track_titles);
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305716_track_descriptions);
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305716_track_types);
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305716_playlist.json");
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshSpinner();
    }

    // Audio service broadcast receiver.
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered in onStart and unregistered in onStop, so player broadcasts update the controls
     * only between those calls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action to perform.
            String action = intent.getAction();

            // Only react to broadcasts while the player is playing this playlist.
            if (isPlayingThisPlaylist()) {
                // All broadcasts are ignored unless the player holds this list's tracks, so
                // playback of a different list leaves these controls alone.
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    // Determine the player state from the playback state.
                    String newStateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");

                    // Read the player type.
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    // Update the UI for the various playback states.
                    PlaybackState state = PlaybackState.valueOf(newStateName);
                    // The STATE extra must name a PlaybackState; valueOf throws for a missing or
                    // unknown name.
                    switch (state) {
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stop blinking and show the time.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the title unless it is the no track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // The no_track placeholder stays. Any real title is blanked once
                                // playback stops.
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            // Preparing already counts as playing for the buttons.
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // Update the seekbar and play/pause buttons.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // Stop blinking and show the time.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // If currently paused, run the blinker to show the
                            // time for better visibility.
                            if (blinker != null) blinker.start();
                            break;

                        default:
                            break;
                    }

                    // Refresh the list.
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                // See if we have a position change.
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the seekbar and its elapsed time string, if we have a seekbar.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                // Now playing text changed. Change the status text to match.
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newStatusText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A real text is blanked while
                    // the player is stopped, unless the title already shows the placeholder.
                    if (newStatusText == null || newStatusText.length() == 0) {
                        newStatusText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            PlaybackState audioServicePlaybackState = audioService.getState();
                            if (audioServicePlaybackState == PlaybackState.Stopped &&
                                    statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                newStatusText = "";
                            }
                        }
                    }

                    setTrackTitle(newStatusText);
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here.
                }
                // Show errors reported by the player.
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }


    // Audio cache service broadcast receiver.

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Set ringtone broadcast receiver.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action.
            String action = intent.getAction();

            // Ringtone set and error broadcasts need no handling here.
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Playlist Manager broadcast receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives the results of load, expand, save and error requests started by onCreate,
         * expandPlaylist and savePlaylistFile. It is registered only between onStart and onStop,
         * so results sent while the activity is stopped are not seen here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action.
            String action = intent.getAction();

            // Handle the playlist being loaded.
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The player takes the new list only if it has no list or holds ours.
                boolean playerHasThisPlaylist =
                        (audioService != null
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist)));

                // Get the current repeat and shuffle modes.
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist downloadedPlaylist =
                        Audio305716_PlaylistManager.getPlaylist();

                // If we have a playlist, use it.
                if (downloadedPlaylist != null) {
                    // Update the playlist, set its modes, and view it.
                    playlist = downloadedPlaylist;
                    // The preferences override the modes stored in the loaded file.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Sync the playlist with the audio service.
                    syncServicePlaylist(playlist);

                    // Create the list adapter.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once through the playlist manager.
                    savePlaylistFile();

                    if (playerHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seekbar and play/pause buttons.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        // If currently paused, run the blinker to show the
                        // time for better visibility.
                        if (blinker != null) blinker.start();
                    }
                }
            }

            // Handle the playlist not being loaded.
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist instead.
                expandPlaylist();
            }

            // Handle the playlist being expanded.
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The player takes the new list only if it has no list or holds ours.
                boolean playerHasThisPlaylist =
                        (audioService != null
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist)));

                // Get the current repeat and shuffle modes.
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist downloadedPlaylist =
                        Audio305716_PlaylistManager.getPlaylist();

                // If we have a playlist, use it.
                if (downloadedPlaylist != null) {
                    // Update the playlist, set its modes, and view it.
                    playlist = downloadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Sync the playlist with the audio service.
                    syncServicePlaylist(playlist);

                    // Create the list adapter.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the refresh spinner.
                hideRefreshSpinner();
            }

            // Handle the playlist being saved.
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            }

            // Handle errors.
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    // Only ERROR_EXPANDING stops the spinner; other statuses leave it running. The
                    // status must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus) {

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

    // Reference to the text view that displays the track status, if we have one.
    private TextView trackTitleView;
    private String statusText;

    // Seek bar and total and current time fields.
    private SeekBar seekBar;
    private TextView totalTimeView;
    private CacheLoader cacheLoader;
    private CacheStatusTask cacheStatusTask = null;
    // Main playback buttons.
    private ImageButton pauseButton;
    private int lastRotation = -1;

    private final Handler handler = new Handler();

    // Ringtone service broadcast receiver.
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * activity must be set before execute. doInBackground reads the activity's playlist and
     * services on a background thread without a null check on activity.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio305716 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per run, so every item in a pass is judged with the same storage and
                // download settings.
                boolean updateCaches = CachePreferences.isStorageAvailable();
                boolean restartQueued = CachePreferences.isAutoDownloadEnabled();

                AudioItem currentItem;
                boolean isCurrent;
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = (playingThisList) ? activity.audioService.getCurrentItem():
                            AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked for each track, so cancel(true) in onStop ends the
                    // pass between tracks.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            isCurrent = (item.isSameAs(currentItem));

                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // Mark the item as not cached if its file is not available.
                                if (cacheItem.complete) {
                                    // The cached flag stays set only when storage is available and
                                    // the cache file exists. Otherwise it is cleared and a redraw
                                    // is requested.
                                    boolean removeDeliberately =
                                            (updateCaches &&
                                                    activity.cacheService != null &&
                                                    fromUri != null &&
                                                    fromUri.length() > 0 &&
                                                    (new File(activity.cacheService.getFilePath(fromUri))).exists());
                                    if (!removeDeliberately) {
                                        activity.cacheService.setItemComplete(fromUri, false);
                                        updated = true;
                                    }
                                }

                                // Restart queued downloads if requested.
                                CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only when downloading is allowed and
                                // the track is cacheable and not a stream. Otherwise, a PLAYING or
                                // STREAMING entry that is not the player's current track is reset
                                // to STOPPED.
                                if (restartQueued && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                // Otherwise reset a playing state that is no longer current.
                                else if ((cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING) &&
                                        !(playingThisList && isCurrent)) {
                                    activity.cacheService.setItemStatus(fromUri, CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // If this is the current item, set its playback state.
                            if (playingThisList && isCurrent) {
                                // The current track's entry follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped player
                                // leaves the entry unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(fromUri, CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the cached flags are checked; playback states are
                    // left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.complete) {
                                    boolean removeDeliberately =
                                            (updateCaches &&
                                                    activity.cacheService != null &&
                                                    fromUri != null &&
                                                    fromUri.length() > 0 &&
                                                    (new File(activity.cacheService.getFilePath(fromUri))).exists());
                                    if (!removeDeliberately) {
                                        activity.cacheService.setItemComplete(fromUri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // true means at least one entry changed, which onPostExecute uses to decide on a
            // redraw.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute (Object result) {
            // Update the playlist if there was a cache status change.
            Boolean wasChanged = (Boolean)result;
            // A cancelled task never touches the view.
            if (!isCancelled() && wasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

}
