package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * This service makes playlist management operations, such as loading, saving, etc., available to background threads/processes.
 * <p>
 * The operations supported are:
 * <ul>
 * <li>LOAD</li>
 * <li>SAVE</li>
 * <li>EXPAND</li>
 * <li>CANCEL</li>
 * </ul>
 * The results are reported through broadcasts. The status of the latest operation is kept in shared preferences,
 * so the static methods isExpanding, isLoading, and isSaving can be used to check whether an earlier operation
 * is still running.
 */
public class Audio305532_PlaylistManager extends IntentService {

    private static final String SHARED_PREFERENCES_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305532.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String PACKAGE_NAME =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz";

    private static Playlist currentPlaylist;

    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio305532."
            + "PlaylistManager" + ".broadcast" + ".PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio305532."
        + "PlaylistManager" + ".broadcast" + ".PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio305532."
            + "PlaylistManager" + ".broadcast" + ".PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio305532."
        + "PlaylistManager" + ".broadcast" + ".PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".Audio305532."
        + "PlaylistManager" + ".broadcast" + ".ERROR";

    private static final String ACTION_BASE = PACKAGE_NAME + ".Audio305532." + "PlaylistManager";

    private static final String EXTRA_BASE = PACKAGE_NAME + ".PlaylistManager" + ".extra";

    //
    //  Explicit action Constants
    //
    /** cancels any ongoing loading/expansion/saving. Takes no arguments */
    public static final String ACTION_CANCEL = ACTION_BASE + ".action" + ".CANCEL";

    /**
     * The LOAD action. For this action, you should specify FILENAME and MAX_AGE_MILLISECS in the intent's extra to
     * specify the playlist filename and the maximum allowable age (in milliseconds) of the on-disk playlist definition,
     * respectively. If this action completes successfully, the BROADCAST_PLAYLIST_LOADED broadcast is sent
     */
    public static final String ACTION_LOAD = ACTION_BASE + ".action" + ".LOAD";

    /**
     * The EXPAND action. For this action, you should specify FILES_RES_ID, TITLES_RES_ID,
     * DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID in the intent's extra that specify the String Array
     * resource IDs to be used for creating the playlist.<br>
     * On completion of this action, the currently loaded playlist will be expanded. If SAVE_AFTER_EXPANDING is set
     * and FILENAME is not empty, the playlist will be saved as well. If the expansion was successful
     * BROADCAST_PLAYLIST_EXPANDED intent is sent and getCurrentPlaylist() returns the expanded playlist
     */
    public static final String ACTION_EXPAND = ACTION_BASE + ".action" + ".EXPAND";

    /**
     * The SAVE action. For this action, you should pass in the FILENAME parameter to specify the name of the file to
     * which the currently loaded playlist should be saved. If this action completes successfully, the
     * BROADCAST_PLAYLIST_SAVED broadcast is sent
     */
    public static final String ACTION_SAVE = ACTION_BASE + ".action" + ".SAVE";

    //
    //  Intent Extra Constants
    //
    /**
     * The Status of the previous playlist operation. STATUS holds a String whose value matches one of the
     * enum constants in PlaylistStatus enumeration class. This is sent along with BROADCAST_ERROR and
     * BROADCAST_PLAYLIST_NOT_LOADED broadcasts
     */
    public static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";

    /**
     * The filename. FILENAME holds a String that presently acts like a filename; it is where the playlist is to be
     * saved to or loaded from
     */
    public static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";

    /** The playlist expander's track files String Array ID constant. Used for the ACTION_EXPAND action */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";

    /** The playlist expander's title String Array ID constant. Used for the ACTION_EXPAND action */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";

    /** The playlist expander's Description String Array ID constant. Used for the ACTION_EXPAND action */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";

    /** The playlist expander's Track Types String Array ID constant. Used for the ACTION_EXPAND action */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";

    /**
     * Boolean flag for the ACTION_EXPAND action. If this flag is set, the expanded playlist is saved to the file
     * specified in the FILENAME parameter
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";

    /** The maximum age (in milliseconds) of the playlist file definition. Used for the ACTION_LOAD action */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";

    /** The ID of the affected playlist, sent with BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR broadcasts */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";

    //
    //  Playlist Manager & Loader Instance Variables
    //

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Shared by every instance of the service. Null until a LOAD or EXPAND succeeds here or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file opens cleanly and is young enough; otherwise returns
     * null and records the reason through setStatus. If the loader reports done after open, the
     * status is left as the caller set it.
     */
    private Playlist loadPlaylist( final String filename,
                                    final long maxAgeMillis )
    {
        Playlist p = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader == null) {

            return p;
        }

        try {

            // Taken before opening, so time spent in open does not count towards the file's age.
            final long now = System.currentTimeMillis();

            playlistLoader.load( this, filename );

            if ( !playlistLoader.isCancelled() && !playlistLoader.isFailed() ) {

                // This is the file's age, not a timestamp. A negative age means the file is dated
                // in the future and is treated as stale.
                final long lastModified = now - playlistLoader.lastModified;

                // A maxAgeMillis of 0 or less turns off the age check. Example: with the one-day
                // default of 86,400,000 ms, a file last modified 172,800,000 ms ago is STALE and
                // no playlist is returned.
                if ( maxAgeMillis > 0 &&
                    (lastModified < 0 || lastModified > maxAgeMillis) ) {

                    setStatus( PlaylistStatus.STALE );
                }
                else {
                    p = playlistLoader.read(this);
                    setStatus( PlaylistStatus.FRESH );
                }
            }
            else if ( playlistLoader.isFailed() ) {

                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        catch (final java.io.FileNotFoundException e) {

            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch (final java.io.IOException e) {

            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return p;
    }

    static void setCurrentPlaylist( final Playlist curPlaylist )	{
        currentPlaylist = curPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Success returns early with SAVED and a saved broadcast.
     */
    private void savePlaylist( final Playlist p,
                               final String filename )
    {
        if ( p != null && filename != null && !"".equals(filename) ) {

            setStatus( PlaylistStatus.SAVING );
            playlistLoader = new Playlist.PlaylistFile(p);

            if ( playlistLoader == null ) {

                return;
            }

            try {


                playlistLoader.save(this, filename);

                setStatus( PlaylistStatus.SAVED );

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                sendBroadcast( broadcastIntent );

                return;
            }
            catch ( java.io.IOException e ) {

                e.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * The field feeds broadcastError and the NOT_LOADED broadcast. The preference lets the static
     * is* checks read the latest status from any context.
     */
    private void setStatus( final PlaylistStatus playlistStatus )
    {
        status = playlistStatus;

        final SharedPreferences settings = getSharedPreferences( SHARED_PREFERENCES_NAME,
                                                                 Context.MODE_PRIVATE );
        if ( settings != null ) {

            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {

                editor.putString( STATUS_KEY, playlistStatus.name() );
                // commit writes synchronously, so getStatus called right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so setStatus must run before this call. A
     * null filename or id is left out of the intent.
     */
    private void broadcastError( final String filename,
                                 final String playlistId )
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );

        if ( filename != null ) {

            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        }

        if ( playlistId != null ) {

            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        sendBroadcast( broadcastIntent );
    }

    static boolean isExpanding( final ContextWrapper contextWrapper )
    {
        return PlaylistStatus.EXPANDING == getStatus( contextWrapper );
    }

    /**
     * EXPANDING counts as loading, and as saving in isSaving, because an expansion can end in a
     * save.
     */
    static boolean isLoading( final ContextWrapper contextWrapper )
    {
        final PlaylistStatus playlistStatus = getStatus( contextWrapper );

        return PlaylistStatus.LOADING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }

    static boolean isSaving( final ContextWrapper contextWrapper )
    {
        final PlaylistStatus playlistStatus = getStatus( contextWrapper );

        return PlaylistStatus.SAVING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }

    /**
     * UNKNOWN when nothing has been stored yet. A stored string is expected to match a
     * PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus( final ContextWrapper contextWrapper )
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = contextWrapper.getSharedPreferences( SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE );
        if ( settings != null && settings.contains( STATUS_KEY ) ) {

            playlistStatus = PlaylistStatus.valueOf( settings.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
        }

        return playlistStatus;
    }
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio305532_PlaylistManager()
    {
        super( "Audio305532_PlaylistManager" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        //  Ensure that any ongoing loading is halted before we go down
        if ( status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()) ) {

            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        //  Ensure that any ongoing expansion is halted before we go down
        if ( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())  ) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if ( intent != null ) {

            final String action = intent.getAction();

            if ( ACTION_LOAD.equals(action) ) {

                // Set before the filename is checked, so isLoading reports true from the first
                // moment of the request.
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Default age limit: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, /* 1 day */ 1000 * 60 * 60 * 24 );

                if ( filename == null || "".equals(filename) ) {

                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );

                    return;
                }

                final Playlist p = loadPlaylist( filename, maxAge );

                // Checked before the result, so a playlist read after a cancel is discarded. A
                // loader that reports done counts as cancelled here.
                if ( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                     (playlistExpander != null && playlistExpander.isCancelled()) ) {

                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                }
                else if ( p != null ) {

                    //
                    //  Store the playlist and announce it in a broadcast...
                    //
                    if ( p != null ) {

                        final Intent broadcastIntent;
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = p;

                        broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                        sendBroadcast( broadcastIntent );
                    }
                }
                else {

                    final Intent broadcastIntent;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Carries why nothing was returned, e.g. STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );

                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                    sendBroadcast( broadcastIntent );
                }
            }
            else if ( ACTION_EXPAND.equals(action) ) {

                setStatus( PlaylistStatus.EXPANDING );

                // Local copy, so a setCurrentPlaylist during expansion does not change the
                // playlist being expanded.
                final Playlist current = currentPlaylist;

                if ( current != null ) {

                    final String playlistId = current.id;

                    // All four array IDs must be supplied; 0 is not a valid resource ID and
                    // getStringArray throws for it.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // Requires the flag and a non-empty filename.
                    final boolean saveAfterExpanding = filename != null && !"".equals(filename) &&
                        intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    Playlist p;

                    // Cancel requested before expansion started; nothing is expanded.
                    if ( cancelled ) {

                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, current.id );

                        p = null;
                    }
                    else if ( current != null && getResources() != null ) {

                        final Resources resources = getResources();

                        playlistExpander = new Playlist.PlaylistExpander( current.id, current.description );

                        if ( playlistExpander != null ) {

                            final String files[] = resources.getStringArray(filesResId);
                            final String titles[] = resources.getStringArray(titlesResId);
                            final String descriptions[] = resources.getStringArray(descriptionsResId);
                            final String trackTypes[] = resources.getStringArray(trackTypesResId);

                            playlistExpander.title = current.title;
                            playlistExpander.description = current.description;
                            playlistExpander.folder = current.folder;
                            playlistExpander.trackType = current.trackType;

                            p = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
                        }
                        else {

                            p = null;
                        }
                    }
                    else {

                        p = null;
                    }

                    if ( status == PlaylistStatus.CANCELLED_EXPANDING ) {

                        // Cancellation before expansion has already been reported.
                    }
                    // Catches a cancel that arrived while expand was running.
                    else if ( playlistExpander != null && playlistExpander.isCancelled() ) {

                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    //
                    //  Store the expanded playlist and announce it in a broadcast...
                    //
                    else if ( p != null ) {

                        setStatus( PlaylistStatus.EXPANDED );

                        if ( p != null ) {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            // Replaced only on success, and before the broadcast so receivers see
                            // the expanded playlist.
                            currentPlaylist = p;

                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, p.id );

                            sendBroadcast( broadcastIntent );
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and SAVED or ERROR_SAVING.
                        if( saveAfterExpanding ) {

                            savePlaylist( p, filename );
                        }
                    }
                    else {

                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else { // playlist instance is null

                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE.equals(action) ) {

                setStatus( PlaylistStatus.SAVING );
                // A null current playlist ends in ERROR_SAVING.
                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            }
            else if ( ACTION_CANCEL.equals(action) ) {

                //  Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent works through a queue
     * on the worker thread. A CANCEL handled here reaches the work already running instead of
     * waiting its turn.
     */
    @Override
    public int onStartCommand( final Intent intent,
                               final int flags,
                               final int startId )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_CANCEL.equals(action) ) {

                // Never cleared in this class, so later LOAD or EXPAND requests handled by this
                // instance report cancellation.
                cancelled = true;

                if ( playlistLoader != null ) {

                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if ( playlistExpander != null  ) {

                    playlistExpander.cancel();
                }

                stopSelf();

            }
        }

        // The CANCEL intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand( intent, flags, startId );
    }
}
