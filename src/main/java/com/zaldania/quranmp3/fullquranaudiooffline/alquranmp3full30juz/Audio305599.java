/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, using
 * direct calls for state and started-service intents for play, pause, stop, previous and next.
 * onStart binds AudioService and AudioCacheService and registers three broadcast receivers; onStop
 * undoes each of these. The receivers update the seek bar, play/pause buttons and title line. The
 * playlist is built at once from resource arrays, or loaded and expanded by
 * Audio305599_PlaylistManager, which hands it back through a static getter after a broadcast.
 * Shuffle and repeat modes are kept in shared preferences and copied onto both the activity's
 * playlist and the service's. Track context-menu actions run through write-settings and storage
 * permission steps before a ringtone is set.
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The main audio list activity.
 */

public class Audio305599 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Managed dialog ids. onCreateDialog builds each dialog and onPrepareDialog fills it.
     * Preparing DIALOG_PROGRESS is also what starts the background track info task.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog's contents, the refresh spinner state and the title text survive activity recreation.
     */
    private static final String INSTANCE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String INSTANCE_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_GETTING_TRACK_INFO_AUDIO_ITEM = "GettingTrackInfo";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Key handed to dataChecker.isReachable by isParentReachable.
     */
    private static final String ITEM_DATA_CHECKER_ACTIVITY = "material";
    /**
     * Used as playlistId by every PlaylistExpander built here, both in onCreate and in
     * expandPlaylist, so both paths tag their playlists with the same id.
     */
    private static final String ITEM_CACHE_KEY = "Audio305599/playlist_788346_504518_305599";

    /**
     * Name of the shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. LIST_INDEX,
     * PLAYER_STATE and CURRENT_TRACK are written through getPreferences instead, which is a
     * separate per-activity file.
     */
    private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
    /**
     * File name sent to the playlist manager with the LOAD, EXPAND and SAVE actions, so all three
     * work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio305599_playlist.json";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * "Audio".toLowerCase() + "_event" evaluates to "audio_event".
     */
    private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. onCreate sends it as the LOAD max age on a
     * normal start and sends STARTUP_TRACK_INFO_INTERVAL_MS (0) instead when track info was
     * pending or showing at recreation.
     */
    private static final long DAILY_CHECK_INTERVAL_MS = 1000 * 60 * 60 * 24;
    private static final long STARTUP_TRACK_INFO_INTERVAL_MS = 0;

    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group id, while the item id
     * carries the track's list position. onCreateTrackContextMenu here adds five of these groups
     * (track info, ringtone, notification, alarm, share); onContextItemSelected handles every
     * group listed.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_PLAY_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PAUSE_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_DELETE_TRACK = 19;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker dataChecker = new ParentChecker();

    /**
     * Null whenever unregistered. onStart creates and registers each one only while it is null,
     * and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The activity's own playlist. onServiceConnected can replace it with the service's equivalent
     * instance, after which changes made through this field also reach the service's playlist.
     */
    private Playlist playlist;
    private CacheLoader cacheSession;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask refreshTask;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps
     * pointing at the last service after a disconnect; the many null checks guard the time before
     * the first connection.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only once the connection arrives, while serviceBindRequested turns
     * true as soon as bindService is called. onStart checks both so it binds once, and onStop
     * unbinds when either is set, including a bind still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and again on connection; cleared on
     * disconnect and in onStop.
     */
    private boolean cacheServiceBound;

    /**
     * Values sent to SetRingtoneService as RINGTONE_TYPE and mapped to display names by
     * getSoundTypeName.
     */
    private static final int DISPOSITION_RINGTONE = 1;
    private static final int DISPOSITION_NOTIFY = 2;
    private static final int DISPOSITION_ALARM = 4;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The three
     * storage codes below double as the selector of ringtone, notification or alarm once
     * permission is granted.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. expandRefreshAction falls back to setting startProgressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only for an activity created without saved state. The first of onServiceConnected or
     * refreshPlaylistView that sees both a playlist and a service may start track 0, then clears
     * it so auto-play happens once.
     */
    private boolean needsInitialLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Inflated by onCreateDialog for the track info dialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields are the text of the track info dialog. populateTrackInfo fills them,
     * onPrepareDialog displays them, and the instance-state keys carry them across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it must be set before showDialog(DIALOG_PROGRESS), because
     * onPrepareDialog reads it to choose and start a task.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last item for which showTrackInfo was given no metadata. onPrepareDialog uses it
     * to skip a new stream fetch for that same URI. Being volatile, a write from one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Views looked up lazily with findViewById. onStop nulls trackTitleView and seekBar, and
     * playTrackAtIndex nulls trackTitleView, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate resolves it through ColorResolver.
     */
    int defaultAccentColor = -1;

    /**
     * -1 in either field means no ringtone request is pending. pendingTrackIndex holds a track
     * position, which setRingtoneForItem receives as itemPosition.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Toast toast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF, so masking with 0xDFFFFFFF gives white with alpha 0xDF (223 of
     * 255). applyToolbarColors replaces both tints with theme or swatch colours.
     */
    private int primaryTint = Color.WHITE & 0xDFFFFFFF ;
    private int secondaryTint = Color.WHITE & 0xDFFFFFFF;
    /**
     * Each flag gates both adding its context-menu entry and acting on it when selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every progressBlinker tick to alternate the current time between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so posted runnables run there. showTrackInfo
     * and the task error paths post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing and saved across
     * recreation.
     */
    private String statusText;

    /**
     * Reconciles the activity's playlist with the service's playlist when the connection arrives,
     * then refreshes the seek bar and mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection( )
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            // Assumes the service's binder is a ServiceBinder and reads the service from its
            // serviceReference.
            audioService = (AudioService) ( (ServiceBinder) binder ).serviceReference.get(); // get service
            serviceBound = true;
            // Must follow the assignment above, since bindSeekBar only enables the seek bar once
            // audioService is set and holds this playlist.
            bindSeekBar(); // (re)bind if service is connected

            // A service already paused starts with the time display not blinking.
            if ( audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if ( progressBlinker != null )
                {
                    progressBlinker.stop();
                }
            }

            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: an empty service gets this playlist; a service with an equivalent
                // playlist is kept, and its instance is adopted here; a service with a different
                // non-empty playlist is not touched.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    // service hasn't been assigned playlist, or has an empty one
                    audioService.setPlaylist( playlist ); // give it the playlist
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }
                else if ( playlist.isSameAs( servicePlaylist) )
                {
                    // service has equivalent playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( playlistAdapter != null )
                    {
                        playlistAdapter.setPlaylist( servicePlaylist );
                    }
                }
                // A service playing or paused on this same playlist is left alone.
                if ( needsInitialLoad )
                {
                    // For a brand-new activity, starts track 0 unless the service is already busy
                    // (not stopped) with this same playlist. A service on another playlist is
                    // switched over here.
                    if ( audioService.isStopped() || !playlist.isSameAs( audioService.getPlaylist() ) )
                    {
                        playTrackAtIndex( 0 ); // play first song
                    }
                    needsInitialLoad = false;
                }
            }

            // Indicators come from the stored preferences, so they are right even before any
            // playlist is loaded.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Binding serves to point the cache service at this screen's own cache file through
     * switchCache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection( )
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            cacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceReference.get(); // get service
            cacheServiceBound = true;

            cacheService.switchCache( "Audio305599_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // All three references are dropped so later code treats the cache service as
            // unavailable until it connects again.
            cacheServiceBound = false;
            cacheSession = null;
            cacheService = null;
        }
    };

    /**
     * Each BlinkTimer tick toggles currentTimeView between visible and invisible. It is started in
     * the Preparing and Stopped states and stopped in the Playing and Paused states, each of which
     * then forces the view visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer( new Runnable( )
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );

    // refreshes the seek bar every second while playing
    private Runnable progressUpdater = new Runnable( ) {
        // Each run reposts itself one second later only while the service is playing, so the chain
        // ends on its own after pause or stop. bindSeekBar starts the chain.
        @Override
        public void run( )
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the text then reads "0:00".
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. With a title: title, then an optional parenthesised list of
     * artist, album and year joined by ", ", then the URI if hasUrl is true. Example: title T,
     * artist A, no album, year Y and a URL item gives "T (A, Y) uri". With no title only the URI
     * is used, whatever hasUrl says. A null item gives an empty label. The result is always passed
     * through R.string.listening_to.
     */
    private String formatTrackLabel( AudioItem audioItem )
    {
        String label = "";
        if ( audioItem != null )
        {
            label = audioItem.title;
            if ( label != null && label.length() > 0 )
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ( artist != null && artist.length() > 0 );
                boolean hasAlbum = ( album != null && album.length() > 0 );
                boolean hasYear = ( year != null && year.length() > 0 );

                // The parenthesis is added only when at least one of the three fields is
                // non-empty, so a title alone gets no empty "()".
                if ( hasArtist || hasAlbum || hasYear )
                {

                    label = label + " (";
                    if ( hasArtist )
                    {
                        label += artist;
                        if ( hasAlbum )
                        {
                            label += ", " + album;
                        }
                        if ( hasYear )
                        {
                            label += ", " + year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        label += album;
                        if ( hasYear )
                        {
                            label += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        label += year;
                    }
                    label += ")";
                }
                // A space separates the URI from the label only when the label is non-empty.
                if ( audioItem.hasUrl() )
                {
                    if ( label.length() > 0 )
                    {
                        label += " ";
                    }
                    label += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if ( uri != null && uri.length() > 0 )
                {

                    label = audioItem.uri;
                }
                else
                {
                    label = "";
                }
            }
        }
        return getString( R.string.listening_to, label );
    }

    /**
     * Starts setting a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE
     * is granted. requestCode is one of the REQUEST_WRITE_EXTERNAL_STORAGE_* codes and picks the
     * disposition. trackIndex is the track's list position, as onContextItemSelected
     * passes it. Both are parked in the pending fields because onRequestPermissionsResult only
     * gets the request code back and must still know which track to use.
     */
    private void setRingtoneWithPermission( int requestCode, int trackIndex )
    {
        // check for WRITE_EXTERNAL_STORAGE
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without the permission, either a rationale dialog is shown first or the system request
        // is made at once. Either way the answer arrives in onRequestPermissionsResult with the
        // same request code, which reads pendingTrackIndex.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // don't have the permission yet, request it now

            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // explain why we need it first
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener( ) {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int clickType )
                    {
                        switch ( clickType )
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Passes the stored pendingRequestCode rather than the method
                                // parameter; both hold the same value unless another request was
                                // parked while the dialog was open.
                                ActivityCompat.requestPermissions( Audio305599.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // Declining clears the pending pair so a later onActivityResult or
                                // permission result cannot act on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener( ) {
                    @Override
                    public void onCancel(DialogInterface dialogInterface )
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } );
            }
            else
            {
                // no explanation needed, just ask now
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        }
        else
        {
            // we already have permission here
            switch ( requestCode )
            {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:

                    setRingtoneForItem( pendingTrackIndex, DISPOSITION_RINGTONE );
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:

                    setRingtoneForItem( pendingTrackIndex, DISPOSITION_NOTIFY );
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:

                    setRingtoneForItem( pendingTrackIndex, DISPOSITION_ALARM );
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Fills the dialog fields. With no metadata, or with the TrackMetadata.empty() instance
     * (compared by identity), only the item title is used and the stream section is blank.
     * Otherwise a non-empty song title is appended after two line separators, and a five-line
     * stream section is built: online or offline, current and unique listeners, peak, max and
     * bitrate. Artist, album and year are always blanked, so onPrepareDialog hides those rows.
     */
    void populateTrackInfo( AudioItem audioItem, TrackMetadata metadata )
    {
        if ( metadata == null || metadata == TrackMetadata.empty() )
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String newline = System.getProperty( "line.separator" );
            if ( metadata.getSongTitle().length() > 0 )
            {
                trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // A non-zero status is reported as online and zero as offline.
            trackInfoShoutcast = ( metadata.status != 0? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline ) ) + newline +
                    getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + newline +
                    getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + newline +
                    getString( R.string.metadata_max_listeners, metadata.maxListeners ) + newline +
                    getString( R.string.metadata_bitrate, metadata.bitrate );
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Entry point for the track info callbacks. It clears the task references at once, then posts
     * the dialog work to the main thread: remove the progress dialog, fill the fields, reset
     * scroll, and show the info dialog. A fetch that returned no metadata records the URI in
     * lastBadHtml, so the next request for that URI shows an empty dialog without fetching again.
     */
    void showTrackInfo( final AudioItem audioItem, final TrackMetadata metadata )
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if ( handler != null )
        {
            handler.post( new Runnable( ) {
                @Override
                public void run( )
                {
                    removeDialog( DIALOG_PROGRESS ); // make sure not visible
                    populateTrackInfo( audioItem, metadata );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );
                    if ( ( metadata == null || metadata == TrackMetadata.empty() ) && isNewBadHtml( audioItem.uri ) )
                    {
                        lastBadHtml = audioItem.uri;
                    }
                }
            } );
        }

    }

    /**
     * Sets the mode on the activity's playlist, shuffling it for SHUFFLE, and then on the
     * service's playlist. The service's copy is reshuffled only when hasSameOrder reports that its
     * order differs from the activity's, or when the activity has no playlist. The mode is then
     * stored, which is what getShuffleMode reads back. Menu paths pass a null message and get no
     * toast.
     */
    private void setPlaylistMode( Playlist.ShuffleMode shuffleMode, String toastMessage )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                boolean needShuffle = ( playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true );
                if ( needShuffle )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator( shuffleMode );

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( PLAYLIST_MODE, shuffleMode.name() );
                // commit writes synchronously, so a getShuffleMode call right after this returns
                // the new mode.
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }
    }

    /**
     * SEQUENTIAL, and any value not listed, restores the plain icon with the secondary tint.
     * SHUFFLE keeps the current icon and switches to the primary tint.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                default:

                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:

                    shuffleIndicator.setColorFilter( primaryTint, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service first, then to the activity's playlist, the indicator
     * and the stored preference. Unlike shuffle, it does not touch the service's playlist object
     * directly.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( REPEAT_MODE, repeatMode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the secondary tint, ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS shows the plain icon; both active modes end up in the
     * primary tint.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            switch ( repeatMode )
            {
                case OFF:
                default:

                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:

                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatIndicator.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:

                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    repeatIndicator.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service's playlist isSameAs this one; otherwise play shows, even while another screen's
     * playlist is playing.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        final boolean finalPlaying = ( playing && isCurrentPlaylistPlaying() );

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( finalPlaying )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( finalPlaying )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * False when the cache service is not bound or the URI is null or empty. Otherwise it checks
     * whether the file at the service's cache path exists.
     */
    private boolean isFileCached( String fromUri )
    {
        boolean fileCached = false;
        if ( cacheService != null && fromUri != null && fromUri.length() > 0 )
        {
            String cachedFilename = cacheService.getFilePath( fromUri );
            File tempFile = new File( cachedFilename );
            fileCached = tempFile.exists();
        }
        return fileCached;
    }

    /**
     * True for any non-null URI other than lastBadHtml. Example: with lastBadHtml null, URI "x"
     * gives true; after "x" is recorded, "x" gives false. A null URI always gives false.
     */
    private boolean isNewBadHtml( String urlString )
    {
        if ( urlString != null && ! urlString.equals( lastBadHtml ) )
        {
            return true;
        }
        return false;
    }

    /**
     * One click listener serves both buttons and tells them apart by the button constant; the
     * cancel listener covers back-press and outside touches, which neither button sees.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        AlertDialog dialog = new AlertDialog.Builder( this )
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Parks the request pair, then on OK opens the system screen that grants WRITE_SETTINGS to
     * this package. onActivityResult gets REQUEST_WRITE_SETTINGS back and replays the pair through
     * setRingtoneWithPermission. Cancel or dismissal clears the pair.
     */
    private void showWriteSettingsPermission( final int requestCode, final int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString( R.string.write_settings_permission_request );

        showConfirmDialog( message, new DialogInterface.OnClickListener( ) {
                @Override
                public void onClick( DialogInterface dialogInterface, int clickType )
                {
                    switch ( clickType )
                    {
                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse( "package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" ) );
                            startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                        default:

                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener( ) {
                @Override
                public void onCancel( DialogInterface dialogInterface )
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Gives the service a newly loaded playlist while keeping its position. If the service is
     * running a playlist that does not match the activity's and is not the same as applyThis
     * either, nothing changes. Otherwise, when the running playlist's current index no longer
     * points at the service's current item, the item is located in applyThis, first by identity
     * and then by URI. A valid index is copied, along with the service's playback state, before
     * the service is handed applyThis.
     */
    private void applyPlaylist( Playlist applyThis )
    {
        // carry the running playlist's position and state over to the new one
        if ( audioService != null && applyThis != null )
        {
            Playlist runningPlaylist = audioService.getPlaylist();
            if ( runningPlaylist != null )
            {
                Playlist.prepare();
                if ( ! runningPlaylist.matches( playlist ) )
                {
                    if ( !runningPlaylist.isSameAs( applyThis ) )
                    {
                        // not running this one, either
                        return;
                    }

                    int index = runningPlaylist.getCurrentIndex();
                    // -1, or an index whose item differs from what the service is actually
                    // playing, means the running index cannot be trusted.
                    if ( index == -1 || ! AudioItem.areSame( runningPlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = applyThis.indexOf( currentItem );
                            if ( index == -1 )
                            {
                                index = applyThis.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found in applyThis (-1) is skipped, so applyThis keeps whatever
                    // current index it already had.
                    if ( applyThis.isValidIndex( index ) )
                    {
                        applyThis.setCurrentIndex( index );
                    }
                }
                applyThis.playbackState = audioService.getState();
            }
            audioService.setPlaylist( applyThis );
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is created lazily and reused, with only its text replaced, for every
     * later message.
     */
    private void showToast( String message )
    {
        // show a toast (non-persistent) notification
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * A primaryColor of -1 takes the primary tint from the toolbar theme, and any other value is
     * used as given. The secondary tint comes from the toolbar theme's getSecondaryColor and falls
     * back to the primary tint. Because Color.WHITE is 0xFFFFFFFF, which is -1, a white colour
     * from onToolbarSwatchReady also takes the theme path. With no toolbar theme and -1, the
     * previous primary tint is kept.
     */
    private void applyToolbarColors( int primaryColor )
    {
        if ( primaryColor == -1 )
        {
            int toolbarAttr = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( toolbarAttr != 0 )
            {
                Context tbTheme = ThemeUtils.getThemedContext( this, toolbarAttr );
                primaryTint = ThemeUtils.getPrimaryColor( tbTheme );
            }
        }
        else
        {
            primaryTint = primaryColor;
        }
        secondaryTint = primaryTint;

        int toolbarAttr = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( toolbarAttr != 0 )
        {
            Context tbTheme = ThemeUtils.getThemedContext( this, toolbarAttr );
            secondaryTint = ThemeUtils.getSecondaryColor( tbTheme, primaryTint );
        }

        final ImageView playIndicator = (ImageView) findViewById( R.id.play );
        if ( playIndicator != null )
        {
            playIndicator.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseIndicator = (ImageView) findViewById( R.id.pause );
        if ( pauseIndicator != null )
        {
            pauseIndicator.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
        }

        TextView titleView = (TextView) findViewById( R.id.track_title );
        if ( titleView != null )
        {
            titleView.setTextColor( primaryTint );
        }

        TextView currentTimeView = (TextView) findViewById( R.id.time_current );
        if ( currentTimeView != null )
        {
            currentTimeView.setTextColor( primaryTint );
        }

        ImageView previousIndicator = (ImageView) findViewById( R.id.prev );
        if ( previousIndicator != null )
        {
            previousIndicator.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
        }

        ImageView nextIndicator = (ImageView) findViewById( R.id.next );
        if ( nextIndicator != null )
        {
            nextIndicator.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setColorFilter( secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN );
        }

        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            repeatIndicator.setColorFilter( secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN );
        }

        TextView totalTimeView = (TextView) findViewById( R.id.time_total );
        if ( totalTimeView != null )
        {
            totalTimeView.setTextColor( primaryTint );
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the position is valid, the
     * item is not a live stream, and for ringtones the device has telephony. Each failure shows a
     * toast. On success SetRingtoneService gets the item, the playlist folder and the disposition,
     * and reports back through the broadcasts that SetRingtoneReceiver listens for.
     */
    private void setRingtoneForItem( int itemPosition, int what )
    {
        // check external storage mounted
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if ( playlist != null )
            {
                AudioItem clickedAudioItem = null;

                if ( playlist.isValidIndex( itemPosition ) )
                {
                    clickedAudioItem = playlist.getItem( itemPosition );
                }

                if ( clickedAudioItem != null )
                {
                    // check that audio source is a file, not a livestream
                    if ( clickedAudioItem.type.isLiveStream() )
                    {
                        // can't use live steams as ringtones
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( what ) ), Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        if ( !hasTelephony() && what == DISPOSITION_RINGTONE )
                        {
                            // can't set ringtone on non-telephony device
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        }
                        else
                        {
                            // ok, set the ringtone
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", clickedAudioItem );
                            intent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", what );
                            startService( intent );
                        }
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }

        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( what ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * The view is looked up once and cached; a missing view leaves the text unset without error.
     */
    private void setTotalTime( String totalTime )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( totalTime );
        }
    }

    private void setCurrentTime( String currentTime )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( currentTime );
        }
    }

    /**
     * Moves the playlist's current index, then reads the item through the adapter. Nothing is
     * started unless both the item and a connected service exist. The service is handed this
     * playlist and sent a play intent carrying the index. When it is not bound yet, the same
     * intent is used to bind, and onServiceConnected later refreshes the seek bar. Requires
     * recyclerView, which onCreate sets.
     */
    private void playTrackAtIndex( int trackIndex )
    {
        final int finalIndex = trackIndex;

        if ( playlist != null )
        {
            playlist.setCurrentIndex( trackIndex );
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem startItem = ( playlistAdapter != null ? playlistAdapter.getItem( trackIndex ) : null );

        if ( startItem != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            final Intent playIntent = new Intent( audioService.getPlayAction(), null, Audio305599.this, audioService.getClass() );
            playIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", finalIndex );
            startService( playIntent );
            // Nulling the view makes bindSeekBar set the title again from the service's
            // now-playing text.
            trackTitleView = null; // force rebind
            if ( !serviceBound )
            {
                serviceBindRequested = true;
                bindService( playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE ); // bind now
            }
            else
            {
                bindSeekBar(); // just re-bind since already connected
            }
        }
    }

    /**
     * The text is stored before the view lookup, so it is saved across recreation even when the
     * view is absent.
     */
    private void setTrackTitle( String text )
    {
        statusText = text;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText( statusText );
        }
    }

    private static String getEventName()
    {
        return EVENT_NAME;
    }

    /**
     * Maps a DISPOSITION_* value to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int disposition )
    {
        switch ( disposition )
        {
            case DISPOSITION_RINGTONE:
                return getString( R.string.ringtone );

            case DISPOSITION_NOTIFY:
                return getString( R.string.notification_sound );

            case DISPOSITION_ALARM:
                return getString( R.string.alarm_sound );

            default:
                throw new IllegalArgumentException( "Invalid type: " + disposition );
        }
    }

    /**
     * Builds a playlist with this screen's id and modes but no tracks, and passes it to the
     * manager through a static setter rather than the intent. The intent carries the four track
     * resource arrays and the file name, with save-after-expanding set. The manager answers with
     * PLAYLIST_EXPANDED or an error broadcast, both handled by PlaylistManagerReceiver, which
     * collapses the progress shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305599_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.playlistId = ITEM_CACHE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // pass the built playlist to the manager directly instead of through the intent
        Audio305599_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305599_track_files );
        intent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305599_track_titles );
        intent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305599_track_descriptions );
        intent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305599_track_types );
        intent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as both click and context-menu
     * listener; later calls just swap its playlist. It then scrolls to the saved LIST_INDEX. On a
     * new activity with a connected service, it starts track 0 if the service is stopped, or is
     * paused on another playlist; a service playing another playlist is not interrupted here.
     */
    private void refreshPlaylistView()
    {
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio305599 ) );
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( playlistAdapter != null )
                {
                    playlistAdapter.setPlaylist( playlist );
                }
            }
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                int scrollPos = prefs.getInt( LIST_INDEX, 0 );
                if ( layoutManager != null )
                {
                    layoutManager.scrollToPosition( scrollPos );
                }
            }
            if ( needsInitialLoad && playlist != null && audioService != null )
            {
                boolean isSame = playlist.isSameAs( audioService.getPlaylist() );

                if ( audioService.isStopped() || ( audioService.isPaused() && !isSame ) )
                {
                    playTrackAtIndex( 0 );
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Reads the stored name and defaults to OFF. valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name, so the fallbacks below run only when no
     * preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null )
        {
            repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( REPEAT_MODE, Playlist.RepeatMode.OFF.name() ) );
        }
        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the stored name, defaulting to SEQUENTIAL, with the fallbacks
     * reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null )
        {
            shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString( PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }
        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index. Does nothing before the layout manager exists.
     */
    private void saveListPosition()
    {
        if ( layoutManager != null )
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == RecyclerView.NO_POSITION )
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt(LIST_INDEX, position);
                    if ( playlist != null )
                    {
                        editor.putString( PLAYER_STATE, playlist.playbackState.name() );
                        editor.putInt( CURRENT_TRACK, playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever a service exists and its playlist isSameAs this one, whether audio is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return ( !( audioService == null || playlist == null ) && playlist.isSameAs( audioService.getPlaylist() ) );
    }

    /**
     * From API 23 (M) writing system settings needs a user grant; earlier versions always allow
     * it.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * With the menu item available the action view is expanded at once. Otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void expandRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a menu created later does not expand the item.
     */
    void collapseRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call. It is enabled only when the service holds this
     * playlist; then max, position and times come from the service, with -1 shown as "0:00", and
     * the one-second updater starts if playing. Any other case only disables the bar. The listener
     * set here replaces any earlier one.
     */
    private void bindSeekBar()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( audioService != null && isCurrentPlaylistPlaying() )
            {
                // the service is playing this playlist
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() ) {
                    seekBar.setMax( audioService.getDuration() );
                    // The title is taken from the service only when the view is not cached, which
                    // playTrackAtIndex and onStop arrange by nulling it.
                    if ( trackTitleView == null )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }

                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                    {
                        setTotalTime( TimeFormatter.format( duration ) );
                    }
                    else
                    {
                        setTotalTime( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener( ) {

                        @Override
                        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                        {
                            // Only user drags seek the service; programmatic setProgress calls
                            // from the updater and receivers are ignored here.
                            if ( fromUser )
                            {
                                if ( audioService != null )
                                {
                                    if ( isCurrentPlaylistPlaying() )
                                    {
                                        audioService.seekTo( progress );
                                    }
                                    setCurrentTime( TimeFormatter.format( progress ) );
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch( SeekBar seekBar )
                        {

                        }

                        @Override
                        public void onStopTrackingTouch( SeekBar seekBar )
                        {

                        }
                    }
                );

                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled( false );
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the setter must run before the
     * service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.action.SAVE", null, this, Audio305599_PlaylistManager.class );
        intent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        Audio305599_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Negative positions are ignored. The two calls after playback discard their results.
     */
    @Override
    public void onItemClick( int position )
    {
        if ( position >= 0 )
        {
            playTrackAtIndex( position );
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the track position, which onContextItemSelected reads back with
     * getItemId. Invalid positions add no entries. A null item still gets the general header, but
     * no track info entry.
     */
    @Override
    public void onCreateTrackContextMenu( ContextMenu menu, int index )
    {
        if ( playlist == null || ! playlist.isValidIndex( index ) )
        {
            return;
        }

        AudioItem item = playlist.getItem( index );
        if ( item != null )
        {
            menu.setHeaderTitle( item.title );
            menu.add( MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info );
        }
        else
        {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // Ringtone is offered only on devices with telephony, matching the check in
        // setRingtoneForItem.
        if ( ringtoneEnabled && hasTelephony() )
        {
            menu.add( MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone );
        }

        if ( notificationSoundEnabled )
        {
            menu.add( MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound );
        }

        if ( alarmSoundEnabled )
        {
            menu.add( MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound );
        }

        if ( shareEnabled )
        {
            menu.add( MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share );
        }

    }

    /**
     * Title reported to the base activity for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString( R.string.Audio305599_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with ITEM_DATA_CHECKER_ACTIVITY.
        return dataChecker.isReachable( this, ITEM_DATA_CHECKER_ACTIVITY );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returning from the write-settings screen: if the grant was given and a pair is pending, it
     * is replayed, which goes on to the storage permission step; otherwise the pair is cleared.
     * super runs for every request code.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == REQUEST_WRITE_SETTINGS )
        {
            if ( canWriteSettings() )
            {
                if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
                {
                    setRingtoneWithPermission( pendingRequestCode, pendingTrackIndex );
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles clicks from any click-able widgets in this activity.
     * @param view
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            int viewId = view.getId();

            // Play hands this playlist to the service and starts at its current index, or 0
            // without a playlist, replacing whatever the service held.
            if ( viewId == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;

                    final Intent playIntent = new Intent( audioService.getPlayAction(), null, Audio305599.this, audioService.getClass() );
                    playIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    playIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0 );
                    startService( playIntent );
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( viewId == R.id.pause )
            {
                if ( audioService != null )
                {
                    final Intent stopIntent = new Intent( audioService.getPauseAction(), null, Audio305599.this, audioService.getClass() );
                    startService( stopIntent );
                }
            }
            else if ( viewId == R.id.stop )
            {
                if ( audioService != null )
                {
                    final Intent stopIntent = new Intent( audioService.getStopAction(), null, Audio305599.this, audioService.getClass() );
                    startService( stopIntent );
                }
            }
            else if ( viewId == R.id.prev )
            {
                if ( isCurrentPlaylistPlaying() )
                {
                    final Intent prevIntent = new Intent( audioService.getPreviousAction(), null, Audio305599.this, audioService.getClass() );
                    startService( prevIntent );
                }
                else if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( viewId == R.id.next )
            {
                if ( isCurrentPlaylistPlaying() )
                {
                    final Intent nextIntent = new Intent( audioService.getNextAction(), null, Audio305599.this, audioService.getClass() );
                    startService( nextIntent );
                }
                else if ( playlist != null )
                {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( viewId == R.id.indicator_shuffle )
            {
                Playlist.ShuffleMode newMode = getShuffleMode();

                if ( newMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( viewId == R.id.indicator_repeat )
            {
                Playlist.RepeatMode newMode = getRepeatMode();

                switch ( newMode )
                {
                    case OFF:

                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:

                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:

                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean handled = false;
        // -1 is passed for items without a list position
        int itemId = item.getItemId();

        if ( itemId != -1 )
        {
            // the action is identified by the group id
            int groupId = item.getGroupId();
            switch ( groupId )
            {
                // itemId is the track's list position. It travels in the pendingTrackIndex slot,
                // and the request code decides the disposition. Without WRITE_SETTINGS the system
                // settings page is shown first, and the same pair is replayed from
                // onActivityResult.
                case MENU_GROUP_RINGTONE:

                    if ( ringtoneEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            setRingtoneWithPermission( REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId );
                        }
                        else
                        {
                            showWriteSettingsPermission( REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId );
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:

                    if ( notificationSoundEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            setRingtoneWithPermission( REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId );
                        }
                        else
                        {
                            showWriteSettingsPermission( REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId );
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_ALARM_SOUND:

                    if ( alarmSoundEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            setRingtoneWithPermission( REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId );
                        }
                        else
                        {
                            showWriteSettingsPermission( REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId );
                        }
                    }
                    handled = true;
                    break;

                // Shares the formatTrackLabel text of the selected item as plain text through
                // ACTION_SEND.
                case MENU_GROUP_SHARE:

                    // context menu clicks for sharing go to the social apps that accept text via share intent
                    if ( shareEnabled )
                    {
                        Intent shareIntent = null;

                        if ( playlist != null )
                        {
                            AudioItem clickedAudioItem = playlist.getItem( itemId );
                            if ( clickedAudioItem != null )
                            {
                                String shareText = formatTrackLabel( clickedAudioItem );
                                if ( shareText.length() == 0 )
                                {
                                    shareText = getString( R.string.listening_to, ColorResolver.resolve( this, defaultAccentColor ) );
                                }
                                shareIntent = new Intent( Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( shareIntent != null )
                        {
                            startActivity( shareIntent );
                        }
                    }
                    handled = true;
                    break;

                // Both play and pause-play entries restart the track at that position through
                // playTrackAtIndex.
                case MENU_GROUP_PLAY_TRACK:
                    playTrackAtIndex( itemId );
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case MENU_GROUP_PAUSE_PLAY_TRACK:
                    playTrackAtIndex( itemId );
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause and stop act only when the service holds this playlist and the selected
                // position is its current track; any other selection is consumed without effect.
                case MENU_GROUP_PAUSE_TRACK:

                    if ( audioService != null && playlist != null )
                    {
                        boolean isCurrentSelectableItem = ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) );

                        if ( isCurrentSelectableItem )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            final Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                            startService( pauseIntent );
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_STOP_TRACK:

                    if ( audioService != null && playlist != null )
                    {
                        boolean isCurrentSelectableItem = ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) );

                        if ( isCurrentSelectableItem )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            final Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                            startService( stopIntent );
                        }
                    }
                    handled = true;
                    break;

                // For the current track the service seeks to 0. In both branches a bound cache
                // service gets the item size reset to 0, and the list is redrawn when anything
                // changed.
                case MENU_GROUP_RESET_TRACK:

                    if ( audioService != null && playlist != null )
                    {
                        boolean isCurrentSelectableItem = ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) );
                        boolean updatedList = false;

                        if ( isCurrentSelectableItem )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );

                            if ( cacheService != null )
                            {
                                cacheService.setItemSize( playlist.getUri( itemId ), 0);
                            }
                            updatedList = true;
                        }
                        else
                        {
                            if ( cacheService != null )
                            {
                                cacheService.setItemSize( playlist.getUri( itemId ), 0);
                                updatedList = true;
                            }
                        }

                        if ( updatedList )
                        {
                            RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
                            if ( audioListAdapter != null )
                            {
                                // make sure list shows the change
                                audioListAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;

                // gettingTrackInfo is set before showDialog, since onPrepareDialog reads it to
                // pick and start the fetch task.
                case MENU_GROUP_TRACK_INFO:

                    if ( playlist != null )
                    {
                        AudioItem clickedAudioItem = playlist.getItem( itemId );
                        if ( clickedAudioItem != null )
                        {
                            clickedAudioItem.type.isLiveStream();
                            gettingTrackInfo = clickedAudioItem;
                            showDialog( DIALOG_PROGRESS );
                        }
                    }
                    handled = true;
                    break;

                // Only cacheable, non-live items are downloaded. A bound cache service is called
                // directly; otherwise AudioCacheService is started with the DOWNLOAD action, with
                // autoplay set in both routes.
                case MENU_GROUP_DOWNLOAD_PLAY_TRACK:

                    if ( playlist != null )
                    {
                        AudioItem clickedAudioItem = playlist.getItem( itemId );

                        if ( clickedAudioItem != null )
                        {
                            if ( clickedAudioItem.isCacheable() && ! clickedAudioItem.type.isLiveStream() )
                            {
                                if ( cacheService != null)
                                {
                                    cacheService.downloadItem( clickedAudioItem.uri, false, true );
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    downloadIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", clickedAudioItem.uri );
                                    downloadIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true );
                                    startService( downloadIntent );
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Same as download-and-play but with autoplay off.
                case MENU_GROUP_DOWNLOAD_TRACK:

                    if ( playlist != null )
                    {
                        AudioItem clickedAudioItem = playlist.getItem( itemId );

                        if ( clickedAudioItem != null )
                        {
                            if ( clickedAudioItem.isCacheable() && ! clickedAudioItem.type.isLiveStream() )
                            {
                                if ( cacheService != null)
                                {
                                    cacheService.downloadItem( clickedAudioItem.uri, false, false );
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    downloadIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", clickedAudioItem.uri );
                                    downloadIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false );
                                    startService( downloadIntent );
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs a bound cache service; there is no intent route as for download
                // and delete.
                case MENU_GROUP_CANCEL_DOWNLOAD_TRACK:

                    if ( playlist != null && cacheService != null )
                    {
                        AudioItem clickedAudioItem = playlist.getItem(itemId);
                        if (clickedAudioItem != null )
                        {
                            cacheService.cancelDownload( clickedAudioItem.uri );
                        }
                    }
                    handled = true;
                    break;

                // Deletes through the bound cache service, or starts AudioCacheService with the
                // DELETE action when unbound.
                case MENU_GROUP_DELETE_TRACK:

                    if ( playlist != null )
                    {
                        AudioItem clickedAudioItem = playlist.getItem( itemId );
                        if ( clickedAudioItem != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.deleteItem( clickedAudioItem.uri );
                            }
                            else
                            {
                                Intent deleteIntent = new Intent( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                deleteIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", clickedAudioItem.uri );
                                startService( deleteIntent );
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        // Only unmatched groups, or items with id -1, reach the base activity.
        if ( !handled) {
            handled = super.onContextItemSelected( item );
        }
        return handled;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio305599_activity_title );

        // The stub is replaced by the music controls layout; a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if ( inflated == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Every control routes to this activity's onClick, which dispatches on view id.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton previousButton = (ImageButton) findViewById( R.id.prev );
        if ( previousButton != null )
        {
            previousButton.setOnClickListener( this );
        }

        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener( this );
        }
        ImageButton repeatIndicator = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            repeatIndicator.setOnClickListener( this );
        }

        // create the adapter and set the content in the layout manager
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // Row changes never resize the list itself, which lets RecyclerView skip relayout of the
        // view.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( defaultAccentColor == -1 )
        {
            defaultAccentColor = ColorResolver.resolve( this );
        }

        boolean isPlayingAudioAtStartup = false;

        // Restores the dialog and spinner state. isPlayingAudioAtStartup is true when a track info
        // fetch was pending or its dialog was showing, which later sets the LOAD max age to 0.
        if ( savedInstanceState != null )
        {
            // restore the state saved in onSaveInstanceState()
            showingTrackInfo = savedInstanceState.getBoolean( INSTANCE_TRACK_INFO_SHOWING );
            lastBadHtml = savedInstanceState.getString( INSTANCE_BAD_HTML );
            gettingTrackInfo = savedInstanceState.getParcelable( INSTANCE_GETTING_TRACK_INFO_AUDIO_ITEM );
            isPlayingAudioAtStartup = ( gettingTrackInfo != null || showingTrackInfo );
            trackInfoTitle = savedInstanceState.getString( INSTANCE_TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( INSTANCE_TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( INSTANCE_TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( INSTANCE_TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( INSTANCE_TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( INSTANCE_TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( INSTANCE_TRACK_INFO_SCROLL_Y, 0 );
            statusText = savedInstanceState.getString( INSTANCE_STATUS_TEXT );
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }
            startProgressWhenReady = savedInstanceState.getBoolean( INSTANCE_START_PROGRESS_WHEN_ACTION_READY );
            needRefreshAction = savedInstanceState.getBoolean( INSTANCE_NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( INSTANCE_PLAYLIST_IS_EXPANDABLE );
        }

        // no savedInstanceState -- brand new activity
        needsInitialLoad = ( savedInstanceState == null );

        // If a load is already running, perhaps from an earlier instance, no new load starts; the
        // result reaches the receiver registered in onStart.
        boolean playlistLoaded = Audio305599_PlaylistManager.isLoading( this );
        if ( !playlistLoaded )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio305599_track_types, R.array.Audio305599_track_files );

            // Expandable playlists are loaded by the manager service; PLAYLIST_NOT_LOADED leads to
            // expandPlaylist, and PLAYLIST_LOADED installs the result.
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                long maxAge = ( ! showingTrackInfo && ! isPlayingAudioAtStartup ? DAILY_CHECK_INTERVAL_MS : STARTUP_TRACK_INFO_INTERVAL_MS );

                Intent intent = new Intent( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.action.LOAD", null, this, Audio305599_PlaylistManager.class );
                intent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
                intent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
                startService( intent );
            }
            else
            {

                // Fixed playlists are built synchronously from the four resource arrays and shown
                // at once. The service is usually not connected yet, so onServiceConnected does
                // the initial auto-play.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.playlistId = ITEM_CACHE_KEY;

                expander = expander.addTracks( this, R.array.Audio305599_track_files, R.array.Audio305599_track_titles, R.array.Audio305599_track_descriptions, R.array.Audio305599_track_types );

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }

        }
        else
        {
            // While a load runs, the flags are recomputed only for a brand-new activity, since
            // restored ones came from the bundle.
            if ( savedInstanceState == null )
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio305599_track_types, R.array.Audio305599_track_files );
            }

            boolean isSavePending = Audio305599_PlaylistManager.isExpanding( this );
            // An expansion still running from earlier shows as the refresh spinner.
            if ( isSavePending )
            {
                // show progress on the refresh action
                expandRefreshAction();
            }
        }

        // tell system to use the music stream type for volume controls
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        findViewById( R.id.contentAdLayout );
        AdManager.initialize();

        // Current rotation is stored for later comparison.
        Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
        {
            lastRotation = display.getRotation();
        }
        // Initial tints come from the theme; onToolbarSwatchReady can replace them later.
        applyToolbarColors( -1 );
    }

    /**
     * The track info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach its children. Closing either way clears showingTrackInfo, so it is not restored after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        final Dialog dialog;

        switch ( id )
        {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from( this );
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                AlertDialog.Builder builder = new AlertDialog.Builder( this )
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener( ) {
                            public void onClick( DialogInterface dialog, int id )
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener( ) {
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            // Cancelling the progress dialog aborts the running task and removes the dialog, so
            // the next showDialog builds a fresh one. Without a task, the cancel does nothing
            // further.
            case DIALOG_PROGRESS:

                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener( ) {

                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog( DIALOG_PROGRESS );
                        }
                    }

                } );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a remembered progress request is replayed now that it exists.
     * super is called with false.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu,menu );

        if ( shareMenuEnabled )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    /**
     * Unbinding happens in onStop; here the running task is cancelled, the blinker stopped and the
     * service reference dropped.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        if ( progressBlinker != null )
        {
            progressBlinker.stop();
        }
        audioService = null;
    }

    /**
     * Handles selected options menu items.
     * @param item The MenuItem clicked.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch ( itemId )
        {
            case R.id.goto_current_track:
                Toast.makeText( Audio305599.this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                if ( audioService != null && audioService.hasTrack() )
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 && ( ! trackTitle.equals( getString( R.string.no_track ) ) ) )
                    {
                        shareText = getString( R.string.listening_to, trackTitle );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.hasUrl() )
                    {
                        if ( shareText.length() > 0 )
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri ;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    shareText = formatTrackLabel( playlist.getCurrentItem() );
                }
                if ( shareText.length() == 0)
                {
                    shareText = getString( R.string.listening_to, getString( R.string.Audio305599_activity_title ) );
                }
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( shareIntent );
                handled = true;
                break;

            case R.id.stop:

                if ( audioService != null )
                {
                    final Intent stopIntent = new Intent( audioService.getStopAction(), null, Audio305599.this, audioService.getClass() );
                    startService( stopIntent );
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:

                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.shuffle_mode_on:

                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            // Repeat entries apply only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_off:

                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
        }
        return ( handled || super.onOptionsItemSelected( item ) );
    }

    /**
     * Saving here covers every exit from the screen, so refreshPlaylistView can scroll back to the
     * same row.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills the title, using a
     * fallback string when empty, and shows the artist, album, year, stream and description rows
     * only when their text is non-empty. For progress it starts the fetch task.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        if ( id == DIALOG_TRACK_INFO )
        {
            TextView textView;
            View labelView, lineView;

            if ( showingTrackInfo && trackInfoView != null )
            {
                textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( textView != null )
                {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                    {
                        textView.setText( trackInfoTitle );
                    }
                    else
                    {
                        textView.setText( getString( R.string.track_has_no_title ) );
                    }
                }

                labelView = trackInfoView.findViewById( R.id.artist_heading );
                lineView = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView) trackInfoView.findViewById( R.id.artist_text );

                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.VISIBLE );
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.GONE );
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.GONE );
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                labelView = trackInfoView.findViewById( R.id.album_heading );
                lineView = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );

                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.VISIBLE );
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.GONE );
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.GONE );
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                labelView = trackInfoView.findViewById( R.id.year_heading );
                lineView = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );

                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.VISIBLE );
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.GONE );
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.GONE );
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                labelView = trackInfoView.findViewById( R.id.shoutcast_heading );
                lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.VISIBLE );
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.GONE );
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.GONE );
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                labelView = trackInfoView.findViewById( R.id.description_heading );
                lineView = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );

                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.VISIBLE );
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        final ScrollView scrollView2 = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView2 != null )
                        {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrolling earlier would be clamped to the old content
                            // height.
                            scrollView2.post( new Runnable() {
                                public void run()
                                {
                                    scrollView2.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }

                }
                else
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.GONE );
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.GONE );
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == DIALOG_PROGRESS )
        {
            AudioItem audioItem = gettingTrackInfo;
            if ( audioItem != null )
            {
                if ( audioItem.type.isLiveStream() )
                {
                    if ( isNewBadHtml( audioItem.uri ) )
                    {
                        gettingTrackInfo = audioItem;
                        Audio305599TrackCallback listener = new Audio305599TrackCallback( this, audioItem );
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask( listener );
                        trackInfoTask = remoteTask;
                        remoteTask.execute( new String[]{ audioItem.uri } );
                    }
                    else
                    {
                        showTrackInfo( audioItem, TrackMetadata.empty() );
                    }
                }
                else
                {
                    gettingTrackInfo = audioItem;
                    TrackInfoListener listener = new Audio305599TrackInfoListener( this, audioItem );
                    if ( audioItem.isAsset() )
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask( listener );
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = audioItem.uri;
                            String parent = playlist != null ? playlist.folder : null;
                            if ( parent != null && ! "".equals( parent ) )
                            {
                                assetPath = parent + "/" + assetPath;
                            }
                            assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetPath ) } );
                        } catch ( IOException e ) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if ( handler != null )
                            {
                                handler.post( new Audio305599ShowTrackInfoRunnable( this, audioItem ) );
                            }
                        }

                    }
                    else
                    {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask( listener );
                        trackInfoTask = fileTask;
                        fileTask.execute( new String[]{audioItem.uri } );
                    }
                }
            }
            else
            {
                if ( handler != null )
                {
                    handler.post( new Audio305599TrackInfoFailureRunnable( this ) );
                }
            }
        }
    }

    /**
     * Prepares the options menu right before showing it.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = subMenu.findItem( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( subItem != null )
                {
                    subItem.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch ( repeatMode )
                {
                    case OFF:
                    default:

                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:


                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:


                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem( menuId );
                if ( subItem != null )
                {
                    subItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * A grant sets the parked track's sound, and a denial does nothing. Codes not in the three
     * cases go to super. The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        switch ( requestCode )
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneForItem( pendingTrackIndex, DISPOSITION_RINGTONE );
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneForItem( pendingTrackIndex, DISPOSITION_NOTIFY );
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneForItem( pendingTrackIndex, DISPOSITION_ALARM );
                }
                break;

            default:

                super.onRequestPermissionsResult ( requestCode, permissions, grantResults );
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if ( playlistExpandable )
        {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept across a configuration change; onPause resets it.
        retainingConfig = true;

        return ( super.onRetainCustomNonConfigurationInstance() );
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );

        // The item is saved only while a fetch is pending, so onCreate restores null otherwise.
        if ( gettingTrackInfo != null )
        {
            savedInstanceState.putParcelable( INSTANCE_GETTING_TRACK_INFO_AUDIO_ITEM, gettingTrackInfo );
        }

        savedInstanceState.putString( INSTANCE_BAD_HTML, lastBadHtml );
        savedInstanceState.putBoolean( INSTANCE_TRACK_INFO_SHOWING, showingTrackInfo );

        // Scroll is read from the live dialog only while it is showing. Otherwise no key is
        // written and onCreate defaults it to 0.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
            }
        }

        savedInstanceState.putString( INSTANCE_TRACK_INFO_TITLE, trackInfoTitle );
        savedInstanceState.putString( INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum );
        savedInstanceState.putString( INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist );
        savedInstanceState.putString( INSTANCE_TRACK_INFO_YEAR, trackInfoYear );
        savedInstanceState.putString( INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        savedInstanceState.putString( INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription );

        savedInstanceState.putBoolean( INSTANCE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady );
        savedInstanceState.putBoolean( INSTANCE_NEED_REFRESH_ACTION, needRefreshAction );
        savedInstanceState.putBoolean( INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable );

        savedInstanceState.putString( INSTANCE_STATUS_TEXT, statusText );
    }

    /**
     * Binds AudioService with the START action unless a bind is done or pending, binds the cache
     * service, and registers the three receivers. The final bindSeekBar usually finds no service
     * yet and disables the bar; onServiceConnected rebinds it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode( this );

        if ( ! serviceBound && ! serviceBindRequested )
        {
            serviceBindRequested = true;
            Intent bindIntent = new Intent( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class );
            bindIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0 );
            bindService( bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if ( !cacheServiceBound )
        {
            cacheServiceBound = bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED" );
            filter.addAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }

        bindSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then undoes everything
     * onStart set up. The cached title and seek bar views are dropped and refresh progress is
     * collapsed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable && ! Audio305599_PlaylistManager.isSaving( this ) )
        {
            savePlaylist();
        }

        if ( refreshTask != null)
        {
            refreshTask.cancel( true );
            refreshTask = null;
        }
        // The connection is unbound whether it is connected or only requested, and both flags
        // reset so the next onStart binds again.
        if ( serviceBound || serviceBindRequested )
        {
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }
        if ( cacheServiceBound )
        {
            unbindService( cacheServiceConnection );
            cacheServiceBound = false;
            cacheService = null;
        }
        if ( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null )
        {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * A white swatch leaves the controls bar's background unchanged. The text colour still goes to
     * applyToolbarColors, where white, being -1, selects the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int primaryTextColor )
    {
        if ( backgroundColor != Color.WHITE )
        {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout =  (LinearLayout ) findViewById( R.id.music_controls );
            if ( controlsLayout != null )
            {
                controlsLayout.setBackgroundColor( toolbarColor );
            }

        }
        applyToolbarColors( primaryTextColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Layout resource for the base activity.
        setContentView( R.layout.audio_main );
    }

    /**
     * Recognises the SetRingtoneService success and error broadcasts without acting on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Takes over playlists from the manager. On LOADED it stores the new playlist with the saved
     * modes, hands it to the service, refreshes the list and indicators, and saves it. NOT_LOADED
     * starts an expansion. EXPANDED does the same as LOADED without saving or rebinding the seek
     * bar, then collapses the refresh progress. An ERROR whose status is ERROR_EXPANDING also
     * collapses it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            boolean trackAlreadyPlaying;

            if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before the playlist is replaced: true when the service has no playlist,
                // or one that isSameAs the old activity playlist, so the service also switches to
                // the new one.
                trackAlreadyPlaying = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) );
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pendingPlaylist = Audio305599_PlaylistManager.getCurrentPlaylist();
                if ( pendingPlaylist != null )
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    savePlaylist();
                    if (trackAlreadyPlaying)
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();

                    // A service paused on this playlist shows the time steadily rather than
                    // blinking.
                    if ( audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if ( progressBlinker != null )
                        {
                            progressBlinker.stop();
                        }
                    }
                }
            }
            else if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                expandPlaylist();
            }
            else if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                trackAlreadyPlaying = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) );
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audio305599_PlaylistManager.getCurrentPlaylist();

                if ( pendingPlaylist != null )
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist( playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    if ( trackAlreadyPlaying )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }
                collapseRefreshAction();
            }
            else if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {

            }
            else if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String statusExtra = intent.getStringExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS" );
                if ( statusExtra != null )
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusExtra );

                    switch ( status )
                    {
                        case ERROR_EXPANDING:

                            collapseRefreshAction();
                            break;

                        default:

                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Ignores every broadcast unless the service's playlist isSameAs this one. STATE_CHANGED
     * drives the buttons, blinker, seek bar and title; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message there.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // listen for service notifications and update GUI if current playlist is active
            String action = intent.getAction();

            if ( isCurrentPlaylistPlaying() )
            {
                if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String stateName = intent.getStringExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE" );
                    intent.getIntExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0 );
                    // valueOf throws for a null or unknown state name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf( stateName );

                    switch ( newState )
                    {
                        // Preparing shows pause, resets position to 0:00 and blinks the time until
                        // playback starts.
                        case Preparing:

                            if ( audioService != null )
                            {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }
                            updatePlayPauseButtons( true );
                            if ( progressBlinker != null && currentTimeView != null )
                            {
                                progressBlinker.start();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            if ( seekBar != null )
                            {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTime( "0:00" );
                            break;

                        case Playing:

                            // Rebinding picks up the new track's duration and restarts the
                            // one-second updater.
                            bindSeekBar();
                            updatePlayPauseButtons( true );
                            if ( progressBlinker != null && currentTimeView != null )
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            break;

                        case Paused:

                            updatePlayPauseButtons( false );
                            if ( progressBlinker != null )
                            {
                                progressBlinker.stop();
                            }
                            if ( currentTimeView != null )
                            {
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            break;

                        case Stopped:

                            if ( seekBar == null )
                            {
                                seekBar = (SeekBar) findViewById( R.id.seekbar );
                            }
                            if ( seekBar != null )
                            {
                                seekBar.setProgress( 0 );
                            }

                            setCurrentTime( "0:00" );

                            updatePlayPauseButtons( false );
                            if ( progressBlinker != null && currentTimeView != null )
                            {
                                progressBlinker.start();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            // The title is cleared on stop unless it already shows the no-track
                            // text.
                            if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                            {
                                setTrackTitle( "" );
                            }
                            break;
                    }

                    // Rows are redrawn after any state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    if ( seekBar != null )
                    {
                        // A missing position extra reads as 0.
                        int currentPosition = intent.getIntExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( currentPosition );
                        setCurrentTime( TimeFormatter.format( currentPosition ) );
                    }
                }
                else if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    String nowPlayingText = intent.getStringExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT" );
                    // Empty text becomes the no-track string. Text arriving while the service is
                    // stopped and a real title is shown blanks the title instead.
                    if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                    {
                        nowPlayingText = getString( R.string.no_track );
                    }
                    else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                    {
                        nowPlayingText = "";
                    }
                    setTrackTitle( nowPlayingText );
                }
                else if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals( action ) )
                {
                }

                else if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals( action ) )
                {
                    // show the error in the title line
                    String errorMessage = intent.getStringExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null )
                    {
                        setTrackTitle( errorMessage );
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist off the main thread and brings cache flags in line with files and
     * playback. Complete items whose file check fails are marked incomplete. Queued items may be
     * downloaded, and a playing or streaming flag is kept only on the service's current item. The
     * Boolean result tells onPostExecute whether to redraw the list. cached305599 must be set
     * before execute.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio305599 cached305599;

        @Override
        protected Object doInBackground( Object[] params )
        {
            boolean refreshNeeded = false;

            if ( cached305599.playlist != null && cached305599.cacheService != null )
            {
                // When isCacheEnabled is false, fileCached is always false, so every complete item
                // is marked incomplete.
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                AudioItem currentPlaying;

                if ( cached305599.audioService != null )
                {
                    boolean isSame = cached305599.playlist.isSameAs( cached305599.audioService.getPlaylist() );
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead, so no item here counts as current.
                    currentPlaying = ( isSame ? cached305599.audioService.getCurrentItem() : AudioItem.empty() );

                    int playlistSize = cached305599.playlist.size();
                    for ( int i = 0; i < playlistSize && ! isCancelled( ); ++ i )
                    {
                        AudioItem audioItem = cached305599.playlist.getItem( i );
                        if ( audioItem != null )
                        {
                            String audioItemUri = audioItem.uri;
                            boolean isCurrentPlaying = audioItem.isSameAs( currentPlaying );

                            if ( cached305599.cacheService.containsItem( audioItemUri ) )
                            {
                                CacheItem cacheItem = cached305599.cacheService.getCacheItem( audioItemUri );

                                if ( cacheItem.complete )
                                {
                                    // check that the cached file still exists
                                    boolean fileCached = ( autoDelete && cached305599.isFileCached( audioItemUri ) );

                                    if ( ! fileCached )
                                    {
                                        cached305599.cacheService.setItemComplete( audioItemUri, false );
                                        refreshNeeded = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items are downloaded without autoplay only when
                                // auto-download is on, and only if they are cacheable and not
                                // live.
                                if ( autoDownload && status == CacheItem.CacheState.QUEUED )
                                {
                                    if ( audioItem.isCacheable() && ! audioItem.type.isLiveStream() )
                                    {
                                        cached305599.cacheService.downloadItem( audioItem.uri, false, false );
                                    }
                                }
                                else if ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING )
                                {
                                    // turn off playing status on items that are not the current one
                                    if ( ! ( isSame && isCurrentPlaying ) )
                                    {
                                        cached305599.cacheService.setItemStatus( audioItemUri, CacheItem.CacheState.STOPPED );
                                        refreshNeeded = true;
                                    }
                                }
                            }
                            // The current item's flag follows the service: streaming or playing
                            // while playing, paused while paused; a stopped service leaves it as
                            // it is.
                            if ( isSame && isCurrentPlaying )
                            {
                                if ( cached305599.audioService.isPlaying() )
                                {
                                    if ( cached305599.audioService.isStreaming() )
                                    {
                                        cached305599.cacheService.setItemStatus( audioItemUri, CacheItem.CacheState.STREAMING );
                                        refreshNeeded = true;
                                    }
                                    else
                                    {
                                        cached305599.cacheService.setItemStatus( audioItemUri, CacheItem.CacheState.PLAYING );
                                        refreshNeeded = true;
                                    }
                                }
                                else if ( cached305599.audioService.isPaused() )
                                {
                                    cached305599.cacheService.setItemStatus( audioItemUri, CacheItem.CacheState.PAUSED );
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // without the audio service only check that cached files still exist
                    int playlistSize = cached305599.playlist.size();
                    for ( int i = 0; i < playlistSize && ! isCancelled( ); ++ i )
                    {
                        AudioItem audioItem = cached305599.playlist.getItem( i );
                        if ( audioItem != null )
                        {
                            String audioItemUri = audioItem.uri;
                            if ( cached305599.cacheService.containsItem( audioItemUri ) )
                            {
                                CacheItem cacheItem = cached305599.cacheService.getCacheItem( audioItemUri );

                                if ( cacheItem.complete )
                                {
                                    // check that the cached file still exists
                                    boolean fileCached = ( autoDelete && cached305599.isFileCached( audioItemUri ) );
                                    if ( ! fileCached )
                                    {
                                        cached305599.cacheService.setItemComplete( audioItemUri, false );
                                        refreshNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The loop stops early once the task is cancelled, returning whatever it found so far.
            return new Boolean( refreshNeeded );
        }

        @Override
        protected void onCancelled( )
        {
        }

        @Override
        protected void onPostExecute( Object result )
        {
            Boolean refreshNeeded =  (Boolean) result;
            // onStop cancels the task, so a stopped activity's list is not redrawn.
            if ( ! isCancelled( ) && refreshNeeded )
            {
                if ( cached305599.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = cached305599.recyclerView.getAdapter();

                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
