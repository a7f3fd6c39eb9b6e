/*
 * Shows a playlist of audio tracks in a RecyclerView and sends play, pause, skip, shuffle and
 * repeat choices to a bound AudioService as start-service intents. The list is either built
 * straight from string-array resources or loaded, expanded and saved as JSON by
 * Audio305752_PlaylistManager, which replies through broadcasts. onStart binds the audio and cache
 * services and registers three receivers, and onStop undoes each of these, so code touching
 * audioService or cacheService must cope with null or stale references. Shuffle and repeat modes
 * live in one shared-preferences file, and row context menus lead to ringtone, share, cache and
 * track-info actions.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements three listener interfaces so that button clicks, row taps and row context menus all
 * come back here. refreshTrackList passes this instance three times to the PlaylistAdapter
 * constructor.
 */
public class Audio305752 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean firstLaunch = true;

    /**
     * Static, so one instance is shared by every instance of this screen; isParentReachable asks
     * it with the fixed key "material".
     */
    private static ParentChecker parentChecker =
        new ParentChecker();

    // Context menu groups
    private static final int SET_RINGTONE_ITEM_GROUP_ID = 1;
    /**
     * Each context-menu item carries the action in its group id and the playlist row in its item
     * id. onCreateTrackContextMenu sets both, and onContextItemSelected switches on the group and
     * reads the row back from getItemId.
     */
    private static final int SET_NOTIFICATION_SOUND_ITEM_GROUP_ID = 2;
    private static final int SET_ALARM_SOUND_ITEM_GROUP_ID = 3;
    private static final int SHARE_SONG_ITEM_GROUP_ID = 4;
    private static final int TRACK_INFO_ITEM_GROUP_ID = 6;
    private static final int PLAY_FROM_CACHE_ITEM_GROUP_ID = 11;
    private static final int DOWNLOAD_ITEM_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_ITEM_GROUP_ID = 13;
    private static final int CANCEL_AND_DELETE_ITEM_GROUP_ID = 14;
    private static final int DELETE_ITEM_GROUP_ID = 15;
    private static final int PLAY_NOW_ITEM_GROUP_ID = 16;
    private static final int STOP_NOW_ITEM_GROUP_ID = 17;
    private static final int RESET_ITEM_GROUP_ID = 18;
    private static final int REMOVE_ITEM_GROUP_ID = 19;

    // Request codes for file permissions
    private static final int FILE_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    /**
     * These codes pick the sound type that setAsSound installs once permission is granted. The
     * same values wait in pendingRequestCode while the write-settings screen is open, so they must
     * stay distinct from WRITE_SETTINGS_PERMISSIONS_REQUEST.
     */
    private static final int FILE_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int FILE_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    // Request code for Write Settings preference from result of
    // startActivityForResult()
    private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST = 50;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * IDs passed to showDialog. onCreateDialog builds each dialog and onPrepareDialog fills it;
     * for PROGRESS_DIALOG_ID the prepare step is also what starts the metadata lookup.
     */
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Filled by refreshTrackList. Several handlers call trackList.getAdapter() without checking
     * trackList for null, so they assume onCreate found R.id.recycler in the layout.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list. onServiceConnected may swap it for the service's own instance when both are
     * the same list, so that both sides then work on one object.
     */
    private Playlist playlist;

    /**
     * Remembers which sound action and which row started a permission flow, so the result
     * callbacks can finish it; -1 in either field means nothing is pending. Every dialog button,
     * cancel path and result callback sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Set in onServiceConnected and only nulled in onDestroy. onStop unbinds but keeps the
     * reference, so serviceBound, not a null check, tells whether the binding is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when cacheConnection comes up and nulled by onStop and onServiceDisconnected. When it is
     * null, the context-menu handlers fall back to start-service intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService in onStart, so it turns true as soon as the bind
     * request is accepted, before cacheConnection's callback runs.
     */
    private boolean cacheBound;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private MenuItem refreshMenuItem;

    /**
     * Set when the refresh spinner should start before the options menu exists;
     * onCreateOptionsMenu then starts it. It is saved and restored across recreation, together
     * with the two flags below.
     */
    private boolean startProgressPending;
    /**
     * True only for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track-type and file arrays. When it is true, the list
     * is loaded from and saved to Audio305752_playlist.json through the playlist manager.
     */
    private boolean playlistExpandable;

    // When true, the first track starts playing once the playlist is ready
    private boolean refreshOnStart;

    /**
     * The view fields are looked up lazily by the setters below. trackTitleView is set back to
     * null in playTrack and onStop, so that the next updateSeekBar rewrites the title from the
     * service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cancelled and cleared in onStop; the sync task only redraws the list if it finishes without
     * being cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheSession;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false by onPause.
     */
    private boolean retainingInstance;

    /**
     * The track-info dialog's state is kept in fields so that onSaveInstanceState can store it and
     * onCreate can restore it. onPrepareDialog reads these strings to fill the dialog, and a null
     * or empty string hides that section entirely.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. It is saved only while the dialog is showing,
     * reapplied after layout in onPrepareDialog, and reset to 0 by showTrackInfo for each new
     * lookup.
     */
    int trackInfoScrollY;

    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the message on
     * screen instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * All five flags start true and no code in this class assigns them again. The context-menu
     * builder and the handlers both check them, so clearing one would hide the entry and also
     * ignore a stale choice.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The item whose metadata is being fetched; non-null means the progress dialog is in use. It
     * is saved as a Parcelable, so a recreated screen knows that a lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * -1 until onCreate fills it from ColorResolver.resolve(this). The share action passes it back
     * to ColorResolver.resolve when an item gives no share text.
     */
    int defaultTitleId = -1;
    /**
     * Uri of the last live stream whose info lookup came back with no metadata. isNewErrorHtml
     * compares against it so the same stream is not queried again. It is volatile, so a write is
     * seen by any thread that reads it afterwards.
     */
    volatile String lastErrorHtml;

    /**
     * Stops a second bindService call between the request and onServiceConnected. onStop clears it
     * and unbinds if either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a stop or a now-playing update blanks the title.
     */
    private String statusText;

    /**
     * Blink phase; flipped on every blinker tick.
     */
    private boolean blinkOn = false;

    /**
     * Created as an instance field, so it runs posted tasks on the thread that built the activity.
     * Track-info results use it to remove the progress dialog and show their output there.
     */
    private final Handler handler = new Handler();

    /**
     * Title swatch color from onToolbarSwatchReady, used as the music-controls background.
     */
    private int toolbarColor;

    /**
     * Display rotation recorded at the end of onCreate; stays -1 if no display is returned.
     */
    private int last7Rotation = -1;

    /**
     * For WHITE, primaryColor comes from the toolbar theme, or keeps its previous value if that
     * theme attribute does not resolve; any other color is used as is. The play, pause, prev and
     * next icons, the title and both time labels get primaryColor. The shuffle and repeat
     * indicators get secondaryColor, which the indicator updaters later swap for primaryColor when
     * a mode is on.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == Color.WHITE) {
            int themeResId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = themeColor;
        }

        // secondaryColor starts equal to primaryColor, so the indicators still get a color when no
        // toolbar theme resolves.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null)
            txt.setTextColor(primaryColor);

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(primaryColor);

        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null)
            txt.setTextColor(primaryColor);
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so it counts as
     * allowed; from M on Settings.System.canWrite decides. A false result sends the sound actions
     * through requestWriteSettingsPermission first.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Builds a row's context menu. A missing playlist or an out-of-range position leaves the menu
     * empty. A null item gets the generic header and no track-info entry. The ringtone entry is
     * added only when hasTelephony reports a phone radio. Every entry uses the row position as its
     * item id.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ITEM_GROUP_ID, position, 0,
                    R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(SET_RINGTONE_ITEM_GROUP_ID,
                    position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(SET_NOTIFICATION_SOUND_ITEM_GROUP_ID,
                    position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(SET_ALARM_SOUND_ITEM_GROUP_ID,
                    position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(SHARE_SONG_ITEM_GROUP_ID,
                    position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Inflates the options menu, pins share as an always-visible icon or removes it, and keeps or
     * drops the refresh item according to needRefreshAction. refreshMenuItem is captured here for
     * showRefreshIndicator, and a refresh started before the menu existed (startProgressPending)
     * starts its spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem browseMenu = menu.findItem(R.id.share);
            if (browseMenu != null) {
                browseMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                browseMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                browseMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Update toolbar with these changes
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed over through
     * the manager's static setter before the service is started. Callers must therefore have a
     * playlist in place, or the manager receives null.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.action.SAVE",
            null, this, Audio305752_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
            "Audio305752_playlist.json");
        Audio305752_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when the layout manager reports -1 because no
     * row is fully visible. It also stores the playback state name and the current track when a
     * playlist exists. refreshTrackList scrolls back to listIndex, and commit writes synchronously
     * before returning.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1)
                itemIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Records the code and row, then asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog
     * first when the system asks for one. If the permission is already held, the sound is
     * installed at once and the pending pair is cleared. Otherwise onRequestPermissionsResult
     * finishes the flow using pendingItemIndex.
     */
    private void requestStoragePermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                     PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is
                // requested again once the user confirms.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        // showConfirmDialog attaches this same listener to both buttons, so OK
                        // sends the stored request code and any other button abandons the flow.
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio305752.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Back or a tap outside the dialog also abandons the flow.
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode)
            {
            // The request code picks the RingtoneManager type. An unknown code installs nothing,
            // but the pending state is still cleared below.
            case FILE_PERMISSIONS_REQUEST_SET_RINGTONE:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case FILE_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case FILE_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. After the user confirms, it opens the system
     * write-settings page for this package with startActivityForResult. onActivityResult then
     * resumes with requestStoragePermission, using the stored code and row. Negative, cancel and
     * back clear the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSIONS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * A null uri is never new. With lastErrorHtml still null, any non-null uri counts as new.
     */
    private boolean isNewErrorHtml(String html)
    {
        return ((html != null) && !html.equals(lastErrorHtml));
    }

    /**
     * Null or empty messages are ignored. The single Toast is created lazily with empty text and
     * then reused, so each call replaces the text on screen.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to primaryColor and keeps whatever drawable is set. SEQUENTIAL
     * and any other value reset the shuffle icon and tint it with secondaryColor, so a null-free
     * mode always leaves a defined look.
     */
    private void updateShuffleIndicator(
        Playlist.ShuffleMode mode)
    {
        ImageButton btn =
            (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            switch (mode)
            {
            case SEQUENTIAL:
                btn.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                btn.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Chooses icon and tint per mode: OFF shows the plain repeat icon in secondaryColor, ONE_TRACK
     * the repeat-one icon in primaryColor, and ALL_TRACKS the plain icon in primaryColor. Any
     * other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(
        Playlist.RepeatMode mode)
    {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            switch (mode)
            {
            case OFF:
                btn.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                btn.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                btn.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                btn.setColorFilter(ThemeUtils.resolveColor(this,
                    R.attr.colorPrimary));
                btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                btn.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local list when each exists, updates the indicator,
     * and stores the mode name under REPEAT_MODE. getRepeatMode reads this preference first, so
     * the choice holds even with no service or playlist. A null or empty message skips the toast,
     * which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
        String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs =
            getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the shuffle mode on the local list, reshuffling it when shuffle is turned on, and then
     * on the service's list. The service list is reshuffled only when hasSameOrder reports an
     * order different from the local list, or always when there is no local list. The mode name is
     * stored under PLAYLIST_MODE for getShuffleMode.
     */
    private void setPlaylistMode(
        Playlist.ShuffleMode mode,
        String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs =
            getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One listener serves both OK and Cancel, so it must branch on the button id it receives. The
     * cancel listener covers dismissal by back or by touching outside the dialog.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Background pass that brings the cache service's per-uri records in line with the playlist
     * and with what the audio service is doing. The activity field must be set before execute; a
     * null playlist or cacheService makes it do nothing. Its Boolean result says whether any
     * record changed, so onPostExecute redraws the list once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        Audio305752 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            // Turns true on any record change, so the adapter is redrawn once at the end rather
            // than once per row.
            boolean pendingNotify = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // A record marked complete stays complete only when cache checking is on and its
                // file exists on disk. With checking off, the condition below is true for every
                // complete record, so each one is marked incomplete. resumeQueue lets queued
                // downloads restart when auto-download is on.
                boolean verifyExistence = CachePreferences.isCacheEnabled();
                boolean resumeQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistSelected =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing a different list, an empty item is used, so no
                    // row matches as the current track.
                    AudioItem currentItem = playlistSelected ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();

                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uriString = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);

                        // Only rows the cache already tracks are reconciled here. Rows unknown to
                        // the cache can still get a play state further down.
                        if (activity.cacheService.containsItem(uriString)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                            if (cacheItem.complete &&
                                !(verifyExistence && activity.cachedFileExists(uriString))) {
                                activity.cacheService.setItemComplete(uriString, false);
                                pendingNotify = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued records restart only when auto-download is on and the item is
                            // cacheable and not a live stream. Otherwise, a record stuck in
                            // PLAYING or STREAMING that is not the service's current track is
                            // reset to STOPPED.
                            if (resumeQueue && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadItem(item.uri, false, false);

                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                (state == CacheItem.CacheState.STREAMING)) {
                                if (!playlistSelected || !currentTrack) {
                                    activity.cacheService.setItemStatus(uriString,
                                        CacheItem.CacheState.STOPPED);
                                    pendingNotify = true;
                                }
                            }
                        }

                        // The current row's record is then overwritten from the service's live
                        // state: STREAMING or PLAYING while playing, PAUSED while paused. A
                        // stopped service leaves the record as it is.
                        if (playlistSelected && currentTrack) {
                            // The current track of the selected playlist
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uriString,
                                        CacheItem.CacheState.STREAMING);
                                    pendingNotify = true;
                                } else {
                                    activity.cacheService.setItemStatus(uriString,
                                        CacheItem.CacheState.PLAYING);
                                    pendingNotify = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uriString,
                                    CacheItem.CacheState.PAUSED);
                                pendingNotify = true;
                            }
                        }
                    }
                } else { // audioService == null
                    // Without an audio service only completeness is checked again; play states are
                    // left untouched.
                    int numTracks = activity.playlist.size();

                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uriString = item.uri;

                        if (activity.cacheService.containsItem(uriString) &&
                            activity.cacheService.getCacheItem(uriString).complete &&
                            !(verifyExistence && activity.cachedFileExists(uriString))) {
                            activity.cacheService.setItemComplete(uriString, false);
                            pendingNotify = true;
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it again.
            return new Boolean(pendingNotify);
        }

        /**
         * Runs on the main thread. It skips the redraw when the task was cancelled, when nothing
         * changed, or when the list view is gone.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            if (!isCancelled() && ((Boolean) result).booleanValue() &&
                (activity.trackList != null)) {
                RecyclerView.Adapter adapter =
                    activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Play gives the local list to the service and sends play with the list's current index, or 0
     * when there is no list. Prev and next go through the service only when it holds this list;
     * otherwise they just move the local selection and redraw. Shuffle toggles between its two
     * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Play, pause and stop do
     * nothing before the service is set.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId())
            {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                        0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio305752.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio305752.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * True when the service reference is set and holds the same list as this screen, whatever its
     * play state, so a paused or stopped service also counts. Seek-bar updates, the play/pause
     * buttons, prev/next routing and every service broadcast are gated on it.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE counts as phone-less. That hides the ringtone menu entry and makes
     * setAsSound refuse ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) ||
            (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Reads PLAYLIST_MODE from the shared preferences, defaulting to SEQUENTIAL when unset.
     * Enum.valueOf never returns null; it throws IllegalArgumentException for a name that is not a
     * constant. So the fallbacks to playlist, service and SEQUENTIAL run only when the preferences
     * object itself is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs =
            getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as the default; the fallbacks run
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs =
            getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Asks the playlist manager to rebuild the list from the four track arrays and to save the
     * result to the JSON file. The manager first receives, through its static setter, a playlist
     * built without adding any tracks but carrying the id, the stored modes and the owner class.
     * The spinner started here is hidden by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio305752_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305752/playlist_788346_504518_305752";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305752_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio305752_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio305752_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio305752_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio305752_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
            "Audio305752_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
        showRefreshIndicator();
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist, then scrolls
     * to the row savePosition stored. While refreshOnStart is set, it starts track 0 if the
     * service is stopped, or paused on another list. The flag is cleared only once both playlist
     * and service exist, so onServiceConnected can still handle it when the binding finishes
     * later.
     */
    private void refreshTrackList()
    {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio305752));

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshOnStart && (playlist != null) && (audioService != null)) {
                boolean selected = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !selected)) {
                    playTrack(0);
                }
                refreshOnStart = false;
            }
        }
    }

    /**
     * Selects trackIndex locally, then leaves early unless the adapter has an item at that index
     * and the service is set. The play intent both starts the service and, when it is not yet
     * bound, is reused to bind it; when already bound, only the seek bar is refreshed. For
     * example, tapping row 3 sends TRACK_INDEX 3.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackIndex);

        if (item == null)
            return;

        if (audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
            trackIndex);

        startService(intent);

        // Dropping the cached title view makes updateSeekBar fetch and show the new now-playing
        // text.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Binding callback for AudioService. On connect it stores the service, refreshes the seek bar
     * and starts blinking if playback is paused. It then reconciles the lists: a service with no
     * list or an empty one receives this list, and a service holding the same list makes this
     * screen and its adapter adopt the service's instance. Shuffle and repeat indicators are
     * redrawn at the end.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
            IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() ==
                AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // First-launch autoplay can fire here or in refreshTrackList, whichever finds both
                // the playlist and the service first. Clearing the flag makes sure track 0 is
                // started only once.
                // As in refreshTrackList, a service playing or paused on this same playlist is left alone.
                if (refreshOnStart) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    refreshOnStart = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Runs when the service connection is lost; audioService stays set, so code that only
        // checks for null still sees the old reference.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service. On connect it switches the service to
     * Audio305752_cache.dat, and on disconnect it drops the service and the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
            IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            cacheService.switchCache("Audio305752_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheService = null;
            cacheSession = null;
        }
    };

    /**
     * Looks the seek bar up again on each call and enables it only while the service holds this
     * screen's list. With a loaded track it sets the maximum to the duration, fills position and
     * times (a -1 from the service shows 0:00), and schedules progressUpdater one second ahead
     * while playing. It also reinstalls the seek listener and syncs the play/pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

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
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser)
                        {
                            // Only user drags seek, so setProgress calls from the updater or from
                            // broadcasts never feed back into seekTo. The time label follows the
                            // thumb even when the service holds another list.
                            if (fromUser && (audioService != null)) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when the caller reports playing and
     * the service also holds this screen's list. Both buttons are looked up on first use and kept
     * in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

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
     * One-second tick that copies the service position into the seek bar and time label, then
     * posts itself again while the service is playing. It stops on its own once playback pauses or
     * stops, when the service is null, or after onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Looks the label up on first use; if the layout has no such view, the call does nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Looks the label up on first use; if the layout has no such view, the call does nothing.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is recorded even when no title view exists, so the text still reaches
     * onSaveInstanceState and the stop checks.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    // Toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time label between visible and invisible, so it shows on every other
        // tick. Nothing happens until currentTimeView has been looked up by setCurrentTimeText.
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = (!blinkOn);
            }
        }
    });

    /**
     * Supplies the audio_main layout. onCreate later looks up R.id.recycler in it and calls
     * methods on the result without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A tap on a row starts that track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and refresh state, then gets
     * the playlist one of three ways. If the manager is idle and the list is expandable, a LOAD of
     * the saved JSON is started and the result arrives as a broadcast. If the manager is idle and
     * the list is not expandable, the list is built directly from the resource arrays. If the
     * manager is busy, the screen waits for its broadcast. Theme colors are applied last, once
     * every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305752_activity_title);

        // Inflate the music controls; hide the stub if nothing was inflated
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated view keeps the id set in its own layout.
            viewStub.setInflatedId(View.NO_ID);

            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }

        // Set up button listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        trackList = (RecyclerView) findViewById(R.id.recycler);

        // The RecyclerView's own size does not depend on adapter changes, so adapter updates do
        // not trigger a relayout of its parent.
        trackList.setHasFixedSize(true);

        layoutManager =
            new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = ColorResolver.resolve(this);
        }

        boolean trackInfoAvailable = false;

        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState; lastErrorHtml comes
            // back under "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // True when a lookup was running or the info dialog was open. Below, it sets the
            // maximum age of the saved list to 0.
            trackInfoAvailable = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }

        // Only a fresh start autoplays; a recreated screen keeps whatever the service is doing.
        refreshOnStart = (savedInstanceState == null);

        // isLoading reports whether the playlist manager is already working. If it is, its
        // broadcast will deliver the list and no new request is sent.
        if (!Audio305752_PlaylistManager.isLoading(this)) {
            // The playlist manager is not running: load the saved playlist
            // for expandable lists, otherwise build it from the resources.

            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio305752_track_types, R.array.Audio305752_track_files);

            if (playlistExpandable) {
                // If this is an automatically-expanding list, update if needed
                needRefreshAction = true;

                // Accept a saved playlist up to one day old
                long milliSecondsMax = 24 * 60 * 60L * 1000L; // Use one day

                // The normal limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
                if (showingTrackInfo || trackInfoAvailable)
                    milliSecondsMax = 0L; // Don't autorefresh if user is looking
                                          // at track info

                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.action.LOAD",
                    null, this, Audio305752_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                    "Audio305752_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    milliSecondsMax);
                startService(intent);

            } else {
                // A non-expandable list is built synchronously from the four arrays with the
                // stored modes, and the adapter is filled at once. No playlist-manager broadcast
                // is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305752/playlist_788346_504518_305752";
                expander = expander.addTracks(this,
                    R.array.Audio305752_track_files,
                    R.array.Audio305752_track_titles,
                    R.array.Audio305752_track_descriptions,
                    R.array.Audio305752_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        } else {

            // After a recreation these flags were already restored from the bundle, so they are
            // computed again only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio305752_track_types, R.array.Audio305752_track_files);

                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown only when the manager is expanding, not when it is merely
            // loading or saving.
            if (Audio305752_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        WindowManager windowManager =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            last7Rotation = display.getRotation();
        }

        // WHITE makes applyThemeColors take the toolbar theme's primary color.
        // onToolbarSwatchReady may call it again later with a swatch color.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A white title color is ignored for the controls background. The body color always reaches
     * applyThemeColors, where white again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int titleRgb, int bodyRgb)
    {
        if (titleRgb != Color.WHITE) {
            toolbarColor = titleRgb;
            LinearLayout musicControls =
                (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(bodyRgb);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio305752_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Checks before handing off: external storage must be mounted, the playlist and the row must
     * exist, the item must not be a live stream, and a ringtone needs telephony. Each failure
     * shows a long toast naming the sound type. On success, SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type, and answers with a broadcast.
     */
    private void setAsSound(int itemIndex, int ringtoneType)
    {
        String storage_state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storage_state)) {
            AudioItem item = null;

            Playlist playlist = this.playlist;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);

                if (item != null) {
                    if (item.type.isLiveStream()) { // Avoid setting stream URL
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
                            item);

                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);

                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for SetRingtoneService's RINGTONE_SET and
     * ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other type throws
     * IllegalArgumentException, so callers pass only the three types handled here.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String name = null;

        switch (ringtoneType)
        {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Each time the menu is prepared, the submenu entries that match the stored shuffle and repeat
     * modes are checked. A repeat value outside the three known ones checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem subMenuItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    subMenuItem =
                        shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                else
                    subMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);

                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int id = 0;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    id = R.id.repeat_mode_off;
                    break;
                }

                MenuItem subMenuItem = repeatSubMenu.findItem(id);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        // Update toolbar with these changes
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries apply only when a playlist exists; otherwise the base class gets the item.
     * Shuffle entries always apply the mode and then also pass the item on, because handled is set
     * back to false. Refresh saves the scroll position before expandPlaylist, so refreshTrackList
     * can restore it when the new list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.refresh:
            savePosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        // With a loaded track, the text is "listening to" plus the now-playing title, unless that
        // title is the no-track text, followed by the uri for a cacheable item. Without a track,
        // it describes the playlist's current row. An empty result falls back to "listening to"
        // plus the screen title.
        case R.id.share: {
            String shareString = "";

            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    shareString = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isCacheable()) {
                        if (shareString.length() > 0)
                            shareString += " ";
                        shareString += audioItem.uri;
                    }
                }
            } else {
                if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1))
                    shareString = describeItem(playlist.getCurrentItem());
            }

            if (shareString.length() == 0) {
                shareString =
                    getString(R.string.listening_to,
                        getString(R.string.Audio305752_activity_title));
            }

            Intent shareIntent =
                new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                shareString);
            startActivity(shareIntent);
            handled = true;
            break;
        }

        default:
            handled = false;
            break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * The group id picks the action and the item id is the row. An item id of -1 and any unknown
     * group go to the base class. Every known group reports handled, even when its guards skipped
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled;

        if (itemId != -1) {
            switch (item.getGroupId())
            {
            // Sound entries first make sure system settings may be written, and only then ask for
            // storage permission. Each successful path ends in setAsSound for the stored row.
            case SET_RINGTONE_ITEM_GROUP_ID:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(FILE_PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(FILE_PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
                }
                break;

            case SET_NOTIFICATION_SOUND_ITEM_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(FILE_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    else
                        requestWriteSettingsPermission(FILE_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                }
                break;

            case SET_ALARM_SOUND_ITEM_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(FILE_PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
                    else
                        requestWriteSettingsPermission(FILE_PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
                }
                break;

            case SHARE_SONG_ITEM_GROUP_ID:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareString = describeItem(audioItem);
                            // When describeItem gives an empty string, the text is built from
                            // defaultTitleId through ColorResolver instead.
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                    ColorResolver.resolve(this, defaultTitleId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // pendingTrackInfoItem must be set before showDialog, because onPrepareDialog for the
            // progress dialog reads it to start the lookup.
            case TRACK_INFO_ITEM_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;

            // Live streams and non-cacheable items are skipped. With a bound cache service the
            // download is requested directly; otherwise a DOWNLOAD intent starts the service.
            // AUTOPLAY is true here and false in the plain download entry below.
            case PLAY_FROM_CACHE_ITEM_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case DOWNLOAD_ITEM_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_ITEM_GROUP_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            case CANCEL_AND_DELETE_ITEM_GROUP_ID:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case DELETE_ITEM_GROUP_ID:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Acts only when the row is the current track of the list the service holds, and then
            // sends the pause action.
            case PLAY_NOW_ITEM_GROUP_ID:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
                break;

            case STOP_NOW_ITEM_GROUP_ID:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;

            // Resets the row's cached size to 0. For the service's current track it also seeks
            // back to the start. The list is redrawn only when one of these changes happened, so
            // with no cache service and another row nothing is touched.
            case RESET_ITEM_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean changed;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the row's cached data through the bound cache service, or with a DELETE
            // intent when it is not bound.
            case REMOVE_ITEM_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Resumes the sound flow after the write-settings page. If writing is now allowed and a
     * request is pending, it goes on to the storage check; otherwise the pending pair is dropped.
     * Other request codes go straight to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSIONS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage permission request: a grant runs setAsSound for the stored row with the
     * type that matches the code. A denial, or an empty result array from an interrupted request,
     * installs nothing. The pending pair is cleared in every case, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
        case FILE_PERMISSIONS_REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case FILE_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case FILE_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only, adds the uri for a
     * cacheable item, and wraps it all in the listening_to string. For example, title "Intro", an
     * empty artist, album "Live" and no year give "Intro (Live)". An item without a title uses its
     * uri alone, with no parenthesis; a null item passes empty text.
     */
    private String describeItem(AudioItem item)
    {
        String artistAlbumDescription = "";
        String artistAlbumYear = "";

        if (item != null) {
            artistAlbumDescription = item.title;

            if ((artistAlbumDescription == null) ||
                (artistAlbumDescription.length() <= 0)) {
                artistAlbumDescription = "";

                if (item.uri != null && item.uri.length() > 0)
                    artistAlbumDescription = item.uri;

            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);

                boolean hasAlbum = (album != null) &&
                    (album.length() > 0);

                boolean hasYear = (year != null) &&
                    (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    artistAlbumYear = artistAlbumDescription + " (";

                    if (hasArtist) {
                        artistAlbumYear += artist;

                        if (hasAlbum)
                            artistAlbumYear += ", " + album;

                        if (hasYear)
                            artistAlbumYear += ", " + year;

                    } else if (hasAlbum) {
                        artistAlbumYear += album;

                        if (hasYear)
                            artistAlbumYear += ", " + year;

                    } else if (hasYear) {
                        artistAlbumYear += year;
                    }

                    artistAlbumDescription = artistAlbumYear + ")";
                }

                if (item.isCacheable()) {
                    if (artistAlbumDescription.length() > 0)
                        artistAlbumDescription += " ";
                    artistAlbumDescription += item.uri;
                }
            }
        }

        return getString(R.string.listening_to,
            artistAlbumDescription);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, and onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void showRefreshIndicator()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request, so a later
     * menu creation does not start it again.
     */
    void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressPending = false;
    }

    /**
     * Binds the audio service with a START intent carrying player type 0, binds the cache service,
     * and registers receivers for service state, ringtone results and playlist-manager results.
     * Each step is guarded by its flag or field, so a repeated onStart does not register twice.
     * Until the binding completes, updateSeekBar only disables the bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }


        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * AdManager.refresh runs on restart only for expandable playlists.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Stores what onCreate reads back: the pending lookup item when there is one, the last failed
     * stream uri, the dialog flag and texts, the refresh flags and the status text. The dialog's
     * scroll offset is taken fresh only while the dialog is showing and its scroll view exists;
     * otherwise the stored field is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastErrorHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo",
            showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
            needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * TRACK_INFO builds an alert around an inflated info layout kept in trackInfoView; OK and
     * cancel both clear showingTrackInfo, so a recreation does not reopen it. PROGRESS builds an
     * indeterminate spinner. Cancelling the spinner stops a running lookup and removes the dialog,
     * so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progress;

        switch (id)
        {
        case TRACK_INFO_DIALOG_ID:
            trackInfoView = LayoutInflater.from(
                this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case PROGRESS_DIALOG_ID:
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });

            dialog = progress;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For track info it fills each section and hides heading, line and
     * text together when the value is empty. For the progress dialog it starts the lookup that
     * fits the item: StreamTrackInfoTask for live streams, AssetTrackInfoTask on an asset file
     * descriptor for bundled files, and RemoteTrackInfoTask for everything else. Each task is kept
     * in trackInfoTask so it can be cancelled.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        text.setText(trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (((trackInfoArtist != null) && (trackInfoArtist.length() > 0))) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (((trackInfoYear != null) && (trackInfoYear.length() > 0))) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (((trackInfoDescription != null) && (trackInfoDescription.length() > 0))) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scroller =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Delay the scroll for the text field to be sized
                            scroller.post(
                                new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }

        } else if (id == PROGRESS_DIALOG_ID) {
            AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose earlier lookup returned nothing skips the network and shows
                    // the item's own fields at once.
                    if (!isNewErrorHtml(item.uri)) {
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;

                    StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305752TrackCallback(this, item));
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener info = new Audio305752TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask metaTask = new AssetTrackInfoTask(info);
                        trackInfoTask = metaTask;

                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A null or empty folder leaves the uri as the asset path. For
                            // example, folder "audio" and uri "001.mp3" open "audio/001.mp3".
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;

                            metaTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        Toast.makeText(Audio305752.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        RemoteTrackInfoTask metaTask = new RemoteTrackInfoTask(info);
                        trackInfoTask = metaTask;
                        metaTask.execute(new String[]{item.uri});
                    }
                }

            } else {
                // Nothing to fetch, so the progress dialog is removed, again through a posted
                // task.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    });
            }
        }
    }

    /**
     * Clears the lookup state, then on the handler's thread removes the spinner, fills the info
     * fields and shows the track-info dialog. With stream metadata the title gets the song title
     * two lines below, and the status text lists online state, listeners, peak, maximum and
     * bitrate. Without metadata the item title and an empty status are used. Artist, album and
     * year are always cleared here, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG_ID);

                    // Metadata is compared by identity with the shared empty instance, so only
                    // that exact object counts as "no metadata".
                    if ((info != null) && (info != TrackMetadata.empty())) {
                        String lineSep =
                            System.getProperty("line.separator");

                        String stationName = info.getSongTitle();
                        if (stationName.length() > 0)
                            trackInfoTitle = item.title + lineSep +
                                lineSep + stationName;
                        else
                            trackInfoTitle = item.title;

                        trackInfoShoutcast =
                            ((info.status != 0) ? getString(
                                R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                lineSep +
                                getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                    info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // An empty result records the uri, so the next lookup of this stream is
                    // answered without a network request.
                    if ((info == null || info == TrackMetadata.empty()) && isNewErrorHtml(item.uri))
                        lastErrorHtml = item.uri;
                }
            });
    }

    /**
     * Undoes onStart in turn: saves an expandable list, cancels the sync task, unbinds both
     * services, unregisters the three receivers, drops cached views, stops blinking with the label
     * left visible, and collapses the refresh spinner. unbindService also runs when only a bind
     * request is outstanding, which releases a connection that has not yet completed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is still busy with it
        if (playlistExpandable && !Audio305752_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // cacheService is nulled here because unbinding does not always trigger
        // onServiceDisconnected.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after restart; a null seekBar also stops progressUpdater
        // from posting itself again.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blinking again after the next bind when playback is paused.
        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        hideRefreshIndicator();
    }

    /**
     * Cancels a running lookup and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the path the service
     * reports for it exists on disk.
     */
    private boolean cachedFileExists(String uriString)
    {
        return cacheService != null && uriString != null && uriString.length() > 0 &&
            new File(cacheService.getFilePath(uriString)).exists();
    }

    /**
     * Called with a freshly loaded or expanded list. If the service holds a list that is entirely
     * different, the method returns without touching the service. Otherwise, when the service's
     * list does not match the shown one, the new list's current index is moved to the service's
     * playing item. The new list then takes the service's playback state and is handed to the
     * service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    // The service holds another playlist; select the item
                    // that is playing in the new playlist
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Example: if the service's index is 4 but row 4 is not the service's current
                    // item, the new list is searched for that item, then for its uri. A match at
                    // row 6 makes 6 current; no match leaves -1, which fails isValidIndex, so the
                    // index stays as it was.
                    int selectedTrackIndex = servicePlaylist.getCurrentIndex();

                    if ((selectedTrackIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(selectedTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();

                        if (selectedItem != null) {
                            selectedTrackIndex = newPlaylist.indexOf(selectedItem);

                            if (selectedTrackIndex == -1)
                                selectedTrackIndex = newPlaylist.indexOfUri(selectedItem.uri);
                        } else {
                            selectedTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(selectedTrackIndex)) {
                        newPlaylist.setCurrentIndex(selectedTrackIndex);
                    }
                }

                // The new list takes the service's state, so savePosition later stores the real
                // playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reacts to service broadcasts only while the service holds this screen's list. STATE_CHANGED
     * drives the buttons, blinker, seek bar and title by state and then redraws the list.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateString =
                    intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                    0);

                // The STATE extra must hold the name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                // A new track is loading: the title comes from the service, the pause button is
                // shown, blinking stops with the label visible, and the times are zeroed.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);

                    if (blinker != null) {
                        if (currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");

                    break;

                // seekBar may be null after onStop, so it is looked up again before being zeroed.
                // The title is blanked unless it already shows the no-track text.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        if (currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");

                    break;

                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);

                    if (blinker != null) {
                        if (currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                // Paused playback shows the play button and starts blinking the current time.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter =
                    trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track string. A non-empty text is blanked while the
                // service is stopped and the title is not the no-track text, which keeps the title
                // that the Stopped case cleared empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage =
                    intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * currentPlaylist is computed before the field is replaced: it is true when the service has no
     * list or holds the list shown until now. LOADED and EXPANDED both adopt the manager's list,
     * reapply the stored modes, sync it with the service and redraw. LOADED also saves the list
     * and refreshes the seek bar and blinker, while EXPANDED hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean currentPlaylist = false;

            if ((audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist)))
                currentPlaylist = true;

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist _playlist = Audio305752_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back at once through savePlaylist, which sends the
                    // manager a SAVE request.
                    savePlaylist();

                    // audioService cannot be null here, because currentPlaylist is true only when
                    // it was set.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                        (audioService.getState() ==
                            AudioService.PlaybackState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If the JSON is not available, initiate an expansion to get it
                expandPlaylist();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist _playlist = Audio305752_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshIndicator();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                    intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");

                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes anything, by hiding the spinner that expandPlaylist started.
                if (statusString != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshIndicator();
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
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
