/*
 * Runs an audio player screen for a single playlist. It builds the playlist from resource arrays,
 * or has Audio305503_PlaylistManager load, expand and save it, and lists the tracks in a
 * RecyclerView. Play, pause, next, previous, seek, repeat and shuffle requests go to an
 * AudioService bound in onStart and unbound in onStop. The service reports back through broadcasts
 * that AudioServiceReceiver turns into seek bar, title and button updates, while
 * PlaylistManagerReceiver picks up each finished load or expansion from the manager's static
 * current playlist. Per-track context menu actions set tones after permission checks, share text,
 * show track info through dialogs 2 and 3, and drive the AudioCacheService; repeat and shuffle
 * modes persist in shared preferences.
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

public class Audio305503 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean firstRun = true;
    private static final String EVENT_NAME = "Audio";
    /**
     * Static, so all instances share one checker; isParentReachable is its only user here.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Background colour from onToolbarSwatchReady, applied to the music controls bar when that
     * callback passes a colour other than -1.
     */
    private int toolbarColor;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means "not registered".
     */
    private Audio305503.AudioServiceReceiver audioServiceReceiver;
    private Audio305503.SetRingtoneReceiver setRingtoneReceiver;
    private Audio305503.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True once bindService for AudioCacheService succeeds or the connection arrives; onStop
     * unbinds the cache connection only while it is set.
     */
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private Audio305503.CacheSyncTask cacheSyncTask;

    /**
     * -1 marks "not resolved yet"; onCreate fills it from ColorResolver on the first pass so later
     * share text can use it.
     */
    int defaultAccentColor = -1;

    /**
     * True while the track info dialog (id 2) is meant to be visible; its OK button and cancel
     * clear it, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;


    /**
     * URI of the last live stream whose info lookup produced no metadata; isNewHtml compares
     * against it so dialog 3 does not query that same stream again, and it is kept in the saved
     * state.
     */
    volatile String lastBad7Html;
    /**
     * Refresh item of the options menu; stays null until onCreateOptionsMenu runs with
     * needsRefreshAction set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress made before the menu item existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean refreshPending;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays; it picks the manager-driven
     * load path in onCreate and makes onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state; whichever of refreshList and the service
     * connection first finds both playlist and service clears it.
     */
    private boolean needsInitialLoad;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and restored
     * from saved state.
     */
    private boolean needsRefreshAction;

    private boolean retainingInstance;
    /**
     * Pending tone action (1 ringtone, 2 notification, 3 alarm) and its playlist index while a
     * permission request is open; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionExtra = -1;
    /**
     * View references are looked up lazily with findViewById; onStop nulls seekBar and
     * trackTitleView so they are fetched again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheLoader cacheServiceRef;
    /**
     * Reset in onStart from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message updates the existing toast instead of
     * creating another.
     */
    private Toast toast = null;
    /**
     * Starting colours only; applyToolbarColors in onCreate replaces both with theme or swatch
     * colours before the controls are tinted.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set before bindService
     * returns, so onStart does not bind twice while a connection is pending and onStop still
     * unbinds it.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the track context menu; onCreateTrackContextMenu adds an entry and
     * onContextItemSelected acts on it only when the matching switch is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareInMenu = true;
    /**
     * Visibility the blink runnable applies on its next tick; the runnable flips it after each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run there;
     * showTrackInfo and the asset lookup error path post through it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * True when the bound service holds a playlist that Playlist.isSameAs matches to this screen's
     * playlist; the pause button, seek bar and broadcast handling act only in that case.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Builds share text such as title "T", artist "A", year "Y" giving "T (A, Y)", then appends "
     * " and the URI when the item has a URL, and wraps the result in R.string.listening_to. With
     * no title the URI alone is used, and a null item yields the format with an empty string.
     */
    private String getListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists artist, album and year in that order, joining only
                // the present ones with ", ", so album plus year alone gives "(album, year)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        return this.getString( R.string.listening_to, title);
    }

    /**
     * The action code doubles as the permission request code, so onRequestPermissionsResult maps
     * it back to a tone type; both pending fields are written first because the dialog and the
     * result callback read them later.
     */
    private void setToneWithPermission(int action, int playlistIndex) {
        this.pendingPermissionType = action;
        this.pendingPermissionExtra = playlistIndex;
        // Writing the tone file needs external storage write access; without it the tone service
        // is not started here.
        if (ContextCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user confirms first and the real request is
            // made from the OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString( R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                            // Every path except the positive button clears the pending action so
                            // nothing runs later.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio305503.this.pendingPermissionType = -1;
                                Audio305503.this.pendingPermissionExtra = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionType, which equals action at this point,
                                // as the request code.
                                ActivityCompat.requestPermissions(Audio305503.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},  Audio305503.this.pendingPermissionType);
                                break;
                            default:
                                Audio305503.this.pendingPermissionType = -1;
                                Audio305503.this.pendingPermissionExtra = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio305503.this.pendingPermissionType = -1;
                        Audio305503.this.pendingPermissionExtra = -1;
                    }
                });
            } else {
                // No rationale needed, so the permission is requested straight away with the
                // action as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Permission already held: start the tone service now; an action outside 1 to 3 starts
            // nothing but still clears the pending fields below.
            switch (action) {
                case 1:
                    this.startSetToneService(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startSetToneService(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startSetToneService(playlistIndex, RingtoneManager.TYPE_ALARM);
            }

            // The request is finished, so the pending fields are reset to -1 and a later
            // permission result cannot replay it.
            this.pendingPermissionType = -1;
            this.pendingPermissionExtra = -1;
        }

    }

    /**
     * Snapshot rendered by dialog 2; onSaveInstanceState stores it and onCreate restores it so the
     * dialog can be rebuilt after recreation with its scroll offset in trackInfoScrollY.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription; int trackInfoScrollY;
    /**
     * Item whose info is being fetched; saved as "GettingTrackInfo" so a recreated activity knows
     * a lookup was in progress, and read by onPrepareDialog(3) to start one.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Receives lookup results, or TrackMetadata.empty() when no lookup is made, clears the lookup
     * state and posts the dialog work to the handler: the progress dialog 3 is removed, the
     * snapshot fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if ( handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    Audio305503.this.removeDialog(3);
                    String shoutcast;
                    String lineSeparator;
                    // With real metadata, the song title goes under the item title after two line
                    // separators, and the stream status lines build the shoutcast section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio305503.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            Audio305503.this.trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online, zero as offline; the following lines
                        // add listener counts, peak, maximum and bitrate, one per line.
                        shoutcast =  metadata.status != 0 ?  Audio305503.this.getString(R.string.metadata_status_online) :  Audio305503.this.getString(R.string.metadata_status_offline);
                        shoutcast = shoutcast + lineSeparator +  Audio305503.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast = shoutcast + lineSeparator +  Audio305503.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast = shoutcast + lineSeparator +  Audio305503.this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast = shoutcast + lineSeparator +  Audio305503.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                        Audio305503.this.trackInfoShoutcast = shoutcast;
                    } else {
                        Audio305503.this.trackInfoTitle = item.title;
                        Audio305503.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared here, so their sections stay hidden in
                    // dialog 2 unless restored values fill them.
                    Audio305503.this.trackInfoArtist = "";
                    Audio305503.this.trackInfoAlbum = "";
                    Audio305503.this.trackInfoYear = "";
                    Audio305503.this.trackInfoDescription = item.description;
                    Audio305503.this.trackInfoScrollY = 0;
                    Audio305503.this.showingTrackInfo = true;
                    Audio305503.this.showDialog(2);
                    // A live stream that returned no metadata is remembered, so the next info
                    // request for the same URI skips the network lookup.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && Audio305503.this.isNewHtml(item.uri)) {
                        Audio305503.this.lastBad7Html = item.uri;
                    }
                }
            });
        }

    }

    /**
     * SHUFFLE tints with the accent colour and keeps the current drawable; SEQUENTIAL and any
     * other mode reset the shuffle drawable in the icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, refreshes the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the text as a toast when it is
     * not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String text) {
        Playlist timelinePlaylist;
        if ( this.playlist != null) {
             this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if ( this.audioService != null) {
            timelinePlaylist =  this.audioService.getPlaylist();
        } else {
            timelinePlaylist = null;
        }

        // The service's playlist is reshuffled only when its order differs from the freshly
        // shuffled local one, so two playlists already in the same order stay aligned; with no
        // local playlist it is shuffled on its own.
        if (timelinePlaylist != null) {
            timelinePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                if ( this.playlist != null) {
                    needsShuffle = !timelinePlaylist.hasSameOrder( this.playlist);
                } else {
                    needsShuffle = true;
                }

                if (needsShuffle) {
                    timelinePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(newMode);
        // Same preferences file that getShuffleMode and getRepeatMode read; commit writes
        // synchronously so the next read sees the new mode.
        SharedPreferences preferences =  this.getSharedPreferences( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            this.showToast(text);
        }

    }

    /**
     * OFF uses the plain repeat icon in the icon colour; ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS keeps the plain icon, both tinted with the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor( this,  R.attr.colorPrimary));
                    indicatorView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Updates service, local playlist and indicator, then stores the mode name under REPEAT_MODE;
     * menu callers pass null text, so no toast appears for them.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if ( this.playlist != null) {
             this.playlist.repeatMode = newMode;
        }

        this.updateRepeatIndicator(newMode);
        SharedPreferences preferences =  this.getSharedPreferences( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            this.showToast(text);
        }

    }

    /**
     * Both buttons share one listener that tells them apart by the button constant; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only while playing and the service
     * holds this playlist, so playback of another playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && this.isPlayingPlaylist();
        if ( this.playButton == null) {
             this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if ( this.playButton != null) {
            if (showPauseButton) {
                 this.playButton.setVisibility(View.GONE);
            } else {
                 this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( this.pauseButton == null) {
             this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if ( this.pauseButton != null) {
            if (showPauseButton) {
                 this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                 this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Creates the adapter on the first call and later just swaps in the current playlist, then
     * scrolls to the "listIndex" saved by savePlaylistState (0 if none).
     */
    private void refreshList() {
        if ( this.recyclerView != null) {
            if ( this.recyclerView.getAdapter() ==null) {
                 this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305503));
            } else {
                PlaylistAdapter adapter = ( PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist( this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if ( this.layoutManager != null) {
                     this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if ( this.needsInitialLoad && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist =  this.playlist.isSameAs( this.audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different playlist; playing, or paused on this same playlist,
                // is left alone.
                if ( this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                     this.playTrackAt(0);
                }

                 this.needsInitialLoad = false;
            }
        }

    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return  this.getString(R.string.Audio305503_activity_title);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds both services and unregisters all three receivers, so onStart can set everything up
     * again from scratch.
     */
    protected void onStop() {
        super.onStop();
        if ( this.playlistExpandable && !Audio305503_PlaylistManager.isSaving( this)) {
             this.savePlaylist();
        }

        if ( this.cacheSyncTask != null) {
             this.cacheSyncTask.cancel(true);
             this.cacheSyncTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet, which still needs
        // unbindService.
        if ( this.serviceBound || this.bindRequested) {
             this.unbindService( this.audioServiceConnection);
             this.serviceBound = false;
             this.bindRequested = false;
        }

        if ( this.cacheBound) {
             this.unbindService( this.cacheServiceConnection);
             this.cacheBound = false;
             this.cacheService = null;
        }

        if ( this.audioServiceReceiver != null) {
             this.unregisterReceiver( this.audioServiceReceiver);
             this.audioServiceReceiver = null;
        }

        if ( this.setRingtoneReceiver != null) {
             this.unregisterReceiver( this.setRingtoneReceiver);
             this.setRingtoneReceiver = null;
        }

        if ( this.playlistManagerReceiver != null) {
             this.unregisterReceiver( this.playlistManagerReceiver);
             this.playlistManagerReceiver = null;
        }

         // Clearing these makes updateSeekBar look them up again and reload the title from the
         // service after the next start.
         this.trackTitleView = null;
         this.seekBar = null;
         this.hideRefreshAction();
    }

    /**
     * True for a non-null URI that differs from lastBad7Html, i.e. one not already known to return
     * no metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals( this.lastBad7Html);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static current playlist, which is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.action.SAVE", null,  this, Audio305503_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305503_playlist.json");
        Audio305503_PlaylistManager.setCurrentPlaylist( this.playlist);
        this.startService(intent);
    }

    /**
     * Marks the tone action as pending and, after confirmation, opens the system screen for this
     * package's write-settings access with request code 50; onActivityResult resumes the action
     * from the pending fields.
     */
    private void requestWriteSettingsPermission(final int action, int playlistIndex) {
        this.pendingPermissionType = action;
        this.pendingPermissionExtra = playlistIndex;
        this.showConfirmDialog(this.getString( R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int button) {
                switch(button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio305503.this.pendingPermissionType = -1;
                        Audio305503.this.pendingPermissionExtra = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        Audio305503.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio305503.this.pendingPermissionType = -1;
                        Audio305503.this.pendingPermissionExtra = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio305503.this.pendingPermissionType = -1;
                Audio305503.this.pendingPermissionExtra = -1;
            }
        });
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material");
    }

    public String[] getParentClassNamesArray() {
        return  this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if ( this.toast == null) {
                 this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
            }

            if ( this.toast != null) {
                 this.toast.setText(text);
                 this.toast.show();
            }
        }

    }

    /**
     * Cancels any running info lookup, stops blinking and drops the service reference; unbinding
     * has already happened in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if ( this.trackInfoTask != null) {
             this.trackInfoTask.cancel(true);
             this.trackInfoTask = null;
        }

         this.pendingItem = null;
         this.blinkTimer.stop();
         this.audioService = null;
    }

    /**
     * The scroll offset is read from the live dialog view only while track info is showing;
     * otherwise no offset is stored and onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",  this.pendingItem);
        }

        outState.putString("LastBad7Html",  this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo",  this.showingTrackInfo);
        if ( this.showingTrackInfo &&  this.trackInfoView != null) {
            View scrollView =  this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                 this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",  this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",  this.trackInfoTitle);
        outState.putString("TrackInfoAlbum",  this.trackInfoAlbum);
        outState.putString("TrackInfoArtist",  this.trackInfoArtist);
        outState.putString("TrackInfoYear",  this.trackInfoYear);
        outState.putString("TrackInfoShoutcast",  this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",  this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",  this.refreshPending);
        outState.putBoolean("NeedRefreshAction",  this.needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",  this.playlistExpandable);
        outState.putString("StatusText",  this.statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved dialog and status state, then either starts a playlist
     * load through the manager or builds the playlist inline, and finally fixes volume keys and
     * colours.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio305503_activity_title);
        boolean previousTrackInfoDisplayed = false;
        // The music controls come from a ViewStub inflated here; the control lookups below run
        // after inflation so they find the buttons.
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);

            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and given this activity as click listener only when present,
        // so a layout without a control still works.
        if ( this.playButton == null) {
             this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if ( this.playButton != null) {
             this.playButton.setOnClickListener( this);
        }

        if ( this.pauseButton == null) {
             this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if ( this.pauseButton != null) {
             this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout is expected to contain the RecyclerView: setHasFixedSize is called on it
        // without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
         this.recyclerView.setHasFixedSize(true);
         this.layoutManager = new LinearLayoutManager( this);
         this.recyclerView.setLayoutManager( this.layoutManager);
        if ( this.defaultAccentColor == -1) {
             this.defaultAccentColor = ColorResolver.resolve( this);
        }

        // Restores dialog, title and refresh state; a saved pending item counts as track info
        // being displayed, which later sets the playlist load's maximum age to 0.
        if (savedInstanceState != null) {
             this.showingTrackInfo = previousTrackInfoDisplayed = savedInstanceState.getBoolean("ShowingTrackInfo");
             this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
             this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if ( this.pendingItem != null) {
                previousTrackInfoDisplayed = true;
            }

             this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
             this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
             this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
             this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
             this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
             this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
             this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
             this.statusText = savedInstanceState.getString("StatusText");
            // A saved status text is put back into the title view right away.
            if ( this.statusText != null) {
                 this.setTrackTitle( this.statusText);
            }

             this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
             this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
             this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh creation triggers the automatic play of track 0 in refreshList or the
        // service connection.
        this.needsInitialLoad = savedInstanceState == null;
        // When no load is running, this decides between a manager load and an inline build;
        // otherwise a load already started, for example before recreation, and its broadcast will
        // deliver the playlist.
        if (!Audio305503_PlaylistManager.isLoading( this)) {
             this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio305503_track_types, R.array.Audio305503_track_files);
            if ( this.playlistExpandable) {
                 this.needsRefreshAction = true;
                // A cached playlist older than one day is reloaded unless track info is being shown
                long maxMillis = !this.showingTrackInfo && !previousTrackInfoDisplayed ? DateUtils.DAY_IN_MILLIS : 0L;

                Intent i = new Intent( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.action.LOAD", null,  this, Audio305503_PlaylistManager.class);
                i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305503_playlist.json");
                i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
                 this.startService(i);
            } else {
                // Non-expandable playlists are built straight from the resource arrays with the
                // stored modes, and the list is filled at once without a service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this);
                // Must equal the key built in generatePlaylistExpander; both evaluate to
                // "Audio305503/playlist_788346_504518_305503".
                expander.playlistId = "Audio305503/playlist_788346_504518_305503";
                expander = expander.addTracks( this, R.array.Audio305503_track_files, R.array.Audio305503_track_titles, R.array.Audio305503_track_descriptions, R.array.Audio305503_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode =  this.getShuffleMode();
                expander.repeatMode =  this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                 this.playlist = expander.build();
                 this.refreshList();
            }
        } else {
            // A load is in flight: flags are recomputed only on a fresh start, and the refresh
            // spinner is shown if the manager is expanding.
            if (savedInstanceState == null) {
                 this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio305503_track_types, R.array.Audio305503_track_files);
                 this.needsRefreshAction =  this.playlistExpandable;
            }

            if (Audio305503_PlaylistManager.isExpanding( this)) {
                 this.showRefreshAction();
            }
        }

        // The volume keys change media volume here.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.refresh();

        // Current screen rotation, stored once at creation.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
             this.displayRotation = display.getRotation();
        }

         // -1 asks applyToolbarColors to take the accent colour from the toolbar theme.
         this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: the activity creates each id once and calls onPrepareDialog on every show;
     * removeDialog(3) discards the progress dialog so each info request builds a fresh one.
     */
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from( this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                // reopen the dialog.
                return new AlertDialog.Builder( this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        Audio305503.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio305503.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                dialog = new ProgressDialog( this);
                dialog.setMessage( this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the pending item, so
                // no late result opens dialog 2.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if ( Audio305503.this.trackInfoTask != null) {
                             Audio305503.this.trackInfoTask.cancel(true);
                             Audio305503.this.trackInfoTask = null;
                             Audio305503.this.pendingItem = null;
                             Audio305503.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, fills the info view from the snapshot fields; for dialog 3, starts the lookup
     * that later calls showTrackInfo.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleTextView;
        super.onPrepareDialog(id, dialog);
        final ScrollView scrollView;
        View headingView;
        View headingLine;
        TextView contentTextView;
        // Each section's heading, divider line and text are shown together when its value is
        // non-empty and hidden together otherwise.
        if (id == 2) {
            if ( this.showingTrackInfo &&  this.trackInfoView != null) {
                titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title falls back to R.string.track_has_no_title.
                    if ( this.trackInfoTitle != null &&  this.trackInfoTitle.length() > 0) {
                        titleTextView.setText( this.trackInfoTitle);
                    } else {
                        titleTextView.setText( this.getString(R.string.track_has_no_title));
                    }
                }

                headingView =  this.trackInfoView.findViewById(R.id.artist_heading);
                headingLine =  this.trackInfoView.findViewById(R.id.artist_line);
                contentTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ( this.trackInfoArtist != null &&  this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (contentTextView != null) {
                        contentTextView.setText( this.trackInfoArtist);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                headingView =  this.trackInfoView.findViewById(R.id.album_heading);
                headingLine =  this.trackInfoView.findViewById(R.id.album_line);
                contentTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ( this.trackInfoAlbum != null &&  this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (contentTextView != null) {
                        contentTextView.setText( this.trackInfoAlbum);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                headingView =  this.trackInfoView.findViewById(R.id.year_heading);
                headingLine =  this.trackInfoView.findViewById(R.id.year_line);
                contentTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ( this.trackInfoYear != null &&  this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (contentTextView != null) {
                        contentTextView.setText( this.trackInfoYear);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                headingView =  this.trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine =  this.trackInfoView.findViewById(R.id.shoutcast_line);
                contentTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ( this.trackInfoShoutcast != null &&  this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (contentTextView != null) {
                        contentTextView.setText( this.trackInfoShoutcast);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                headingView =  this.trackInfoView.findViewById(R.id.description_heading);
                headingLine =  this.trackInfoView.findViewById(R.id.description_line);
                contentTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ( this.trackInfoDescription != null &&  this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (contentTextView != null) {
                        contentTextView.setText( this.trackInfoDescription);
                        contentTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has laid out its content.
                        scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio305503.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the lookup by item kind: live streams go to StreamTrackInfoTask, assets to
            // AssetTrackInfoTask, other items to RemoteTrackInfoTask.
            final AudioItem item =  this.pendingItem;
            if (item != null) {
                // A live stream URI already known to yield no metadata goes straight to the dialog
                // with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                         this.pendingItem = item;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305503TrackCallback(this, item));
                         this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                         this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                     this.pendingItem = item;
                    TrackInfoListener listener = new Audio305503TrackInfoListener(this, item);
                    String path;
                    // Asset paths are prefixed with the playlist folder when it is set, so folder
                    // "a" and URI "b.mp3" open "a/b.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                         this.trackInfoTask = task;

                        try {
                            path = item.uri;
                            String folder =  this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                             this.trackInfoTask = null;
                             this.pendingItem = null;
                            if ( this.handler != null) {
                                 this.handler.post(new Runnable() {
                                    public final void run() {
                                        Audio305503.this.showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                         this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if ( this.handler != null) {
                 this.handler.post(new Runnable() {
                    public final void run() {
                         Audio305503.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Looks the view up on first use and ignores the call if the layout lacks it.
     */
    private void setCurrentTime(String text) {
        if ( this.currentTimeView == null) {
             this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if ( this.currentTimeView != null) {
             this.currentTimeView.setText(text);
        }

    }

    /**
     * Base expander with this screen's id, source, stored modes and owner class but no tracks;
     * expandPlaylist pairs it with the track resource ids sent in the intent.
     */
    private Playlist.PlaylistExpander generatePlaylistExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this);
        expander.playlistId = "Audio305503" + '/' + "playlist_788346_504518_305503";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode =  this.getShuffleMode();
        expander.repeatMode =  this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        return expander;
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return  EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and the
     * callers here pass only those three.
     */
    private String getToneTypeName(int toneType) {
        String message;
        switch(toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                message =  this.getString(R.string.ringtone);
                return message;
            case RingtoneManager.TYPE_NOTIFICATION:
                message =  this.getString(R.string.notification_sound);
                return message;
            case RingtoneManager.TYPE_ALARM:
                message =  this.getString(R.string.alarm_sound);
                return message;
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; the shuffle
     * indicator toggles between SEQUENTIAL and SHUFFLE, each with a toast.
     */
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch(view.getId()) {
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode =  this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                             this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                             this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                             this.setRepeatMode(Playlist.RepeatMode.OFF,  this.getString(R.string.repeat_is_off));
                    }
                    break;
                case R.id.indicator_shuffle:
                    if ( this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                default:
                    break;
                // While the service plays this playlist the service moves to the next track;
                // otherwise only the local selection advances and the list is redrawn.
                case R.id.next:
                    if (this.isPlayingPlaylist()) {
                         this.startService(new Intent( this.audioService.getNextAction(), null,  this,  this.audioService.getClass()));
                    } else if ( this.playlist != null) {
                         this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =  this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if ( this.audioService != null) {
                        intent = new Intent( this.audioService.getPauseAction(), null,  this,  this.audioService.getClass());
                         this.startService(intent);
                    }
                    break;
                // Hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist, with player type 0.
                case R.id.play:
                    if ( this.audioService != null) {
                         this.audioService.setPlaylist( this.playlist);
                         this.audioService.startIndex = 0;
                        intent = new Intent( this.audioService.getPlayAction(), null,  this,  this.audioService.getClass());
                        int trackIndex = 0;
                        if ( this.playlist != null) {
                            trackIndex =  this.playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                         this.startService(intent);
                         getEventName();
                         this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.prev:
                    if (this.isPlayingPlaylist()) {
                         this.startService(new Intent( this.audioService.getPreviousAction(), null,  this,  this.audioService.getClass()));
                    } else if ( this.playlist != null) {
                         this.playlist.previous();
                        RecyclerView.Adapter adapter =  this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if ( this.audioService != null) {
                        intent = new Intent( this.audioService.getStopAction(), null,  this,  this.audioService.getClass());
                         this.startService(intent);
                    }
            }
        }

    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String title) {
         this.statusText = title;
        if ( this.trackTitleView == null) {
             this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if ( this.trackTitleView != null) {
             this.trackTitleView.setText(title);
        }

    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            this.playTrackAt(trackIndex);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id the track index, and onContextItemSelected
     * decodes both; the ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if ( this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem =  this.playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ( this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if ( this.notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if ( this.alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if ( this.shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * The manager receives an empty base playlist plus the resource ids of the track arrays and
     * saves the result; the refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.action.EXPAND", null,  this.getApplicationContext(), Audio305503_PlaylistManager.class);
        Playlist.PlaylistExpander expander =  this.generatePlaylistExpander();
        Audio305503_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305503_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305503_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305503_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305503_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305503_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         this.startService(intent);
         this.showRefreshAction();
    }

    /**
     * The stored name is read first, defaulting to OFF; valueOf throws for a name that is not a
     * RepeatMode, and the playlist or service fallback applies only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences =  this.getSharedPreferences( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if ( this.playlist != null) {
                repeatMode =  this.playlist.repeatMode;
            } else if ( this.audioService != null) {
                repeatMode =  this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences =  this.getSharedPreferences( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if ( this.playlist != null) {
                shuffleMode =  this.playlist.shuffleMode;
            } else if ( this.audioService != null) {
                shuffleMode =  this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Selects the index, then fetches the item through the adapter, so nothing plays before
     * refreshList has set an adapter; with an item and a service it starts playback of that index.
     */
    private void playTrackAt(int playlistIndex) {
        if ( this.playlist != null) {
             this.playlist.setCurrentIndex(playlistIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(playlistIndex);
        }

        if (item != null &&  this.audioService != null) {
             this.audioService.setPlaylist( this.playlist);
             this.audioService.startIndex = 0;
             this.audioService.setAutoPlay(false);
            Intent intent = new Intent( this.audioService.getPlayAction(), null,  this,  this.audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlistIndex);
             this.startService(intent);
             // Clearing the view makes updateSeekBar reload the title for the new track.
             this.trackTitleView = null;
            // The first play binds with the same intent; once bound, the seek bar is refreshed
            // immediately.
            if (!this.serviceBound) {
                 this.bindRequested = true;
                 this.bindService(intent,  this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                 this.updateSeekBar();
            }
        }

    }

    /**
     * Re-finds the seek bar on every call; it is enabled only while the service plays this
     * playlist, with progress and times in milliseconds and a position or duration of -1 shown as
     * "0:00".
     */
    private void updateSeekBar() {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if ( this.seekBar != null) {
            if ( this.audioService != null && this.isPlayingPlaylist()) {
                 this.seekBar.setEnabled(true);
                if ( this.audioService.hasTrack()) {
                     this.seekBar.setMax( this.audioService.getDuration());
                    if ( this.trackTitleView == null) {
                         this.setTrackTitle( this.audioService.getNowPlayingText());
                    }

                    int currentTimeMillis =  this.audioService.getPosition();
                    if (currentTimeMillis != -1) {
                         this.seekBar.setProgress(currentTimeMillis);
                         this.setCurrentTime(TimeFormatter.format(currentTimeMillis));
                    } else {
                         this.seekBar.setProgress(0);
                         this.setCurrentTime("0:00");
                    }

                    int trackDuration =  this.audioService.getDuration();
                    if (trackDuration != -1) {
                         this.setTotalTime(TimeFormatter.format(trackDuration));
                    } else {
                         this.setTotalTime("0:00");
                    }

                    if ( this.audioService.isPlaying()) {
                         // While playing, seekBarUpdater takes over the once-a-second refresh.
                         this.seekBar.postDelayed( this.seekBarUpdater, 1000L);
                    }
                } else {
                     this.seekBar.setProgress(0);
                }

                 this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek the player, so the programmatic setProgress calls
                    // elsewhere do not feed back into the service.
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio305503.this.audioService != null) {
                            if (Audio305503.this.isPlayingPlaylist()) {
                                Audio305503.this.audioService.seekTo(progress);
                            }

                            Audio305503.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                 this.updatePlayPauseButtons( this.audioService.isPlaying());
            } else {
                 this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Binds the audio service with the START action if no bind is pending, binds the cache
     * service, registers the three receivers and refreshes the seek bar.
     */
    protected void onStart() {
        super.onStart();
         this.playerType = PodcastPreferences.getDefaultPlayMode( this);
        if (!this.serviceBound && !this.bindRequested) {
             this.bindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null,  this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
             this.bindService(intent,  this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
             // bindService returns false when the bind fails, leaving cacheBound false so onStop
             // does not unbind it.
             this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class),  this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if ( this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if ( this.audioServiceReceiver != null) {
                 this.registerReceiver( this.audioServiceReceiver, filter);
            }
        }


        if ( this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
             this.setRingtoneReceiver = new SetRingtoneReceiver();
            if ( this.setRingtoneReceiver != null) {
                 this.registerReceiver( this.setRingtoneReceiver, filter);
            }
        }

        if ( this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
             this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( this.playlistManagerReceiver != null) {
                 this.registerReceiver( this.playlistManagerReceiver, filter);
            }
        }

         this.updateSeekBar();
    }

    /**
     * Refreshes position and time once a second and reposts itself only while the service is
     * playing, so the loop ends on pause or stop until updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( Audio305503.this.audioService != null) {
                if ( Audio305503.this.seekBar != null) {
                    int position =  Audio305503.this.audioService.getPosition();
                    if (position != -1) {
                         Audio305503.this.seekBar.setProgress(position);
                         Audio305503.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                         Audio305503.this.seekBar.setProgress(position);
                         Audio305503.this.setCurrentTime("0:00");
                    }

                    if ( Audio305503.this.audioService.isPlaying()) {
                             Audio305503.this.seekBar.postDelayed( Audio305503.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up on first use and ignores the call if the layout lacks it.
     */
    private void setTotalTime(String text) {
        if ( this.totalTimeView == null) {
             this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if ( this.totalTimeView != null) {
             this.totalTimeView.setText(text);
        }

    }

    /**
     * Collapses the refresh action view and drops any pending request to show it.
     */
    void hideRefreshAction() {
        if ( this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView( this.refreshMenuItem);
        }

         this.refreshPending = false;
    }

    /**
     * Before API 23 no separate write-settings permission exists, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite( this);
        }

        return canWrite;
    }

    /**
     * Requires mounted external storage, a playlist and a valid index; live streams are refused,
     * ringtones need telephony, and otherwise SetRingtoneService receives the item, folder and
     * tone type.
     */
    private void startSetToneService(int playlistIndex, int tonetype) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if ( this.playlist != null) {
                if ( this.playlist.isValidIndex(playlistIndex)) {
                    item =  this.playlist.getItem(playlistIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText( this,  this.getString( R.string.unable_to_set_live_stream,  this.getToneTypeName(tonetype)), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || tonetype != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent( this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",  this.playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", tonetype);
                         this.startService(intent);
                    } else {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText( this,  this.getString( R.string.unable_to_set_no_external_storage,  this.getToneTypeName(tonetype)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Without a menu item yet, the request is remembered in refreshPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if ( this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView( this.refreshMenuItem);
             this.refreshPending = false;
        } else {
             this.refreshPending = true;
        }

    }

    /**
     * Request code 50 comes back from the write-settings screen; if access was granted and an
     * action is pending, setToneWithPermission continues with the storage check, otherwise the
     * pending action is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if ( this.pendingPermissionType != -1 &&  this.pendingPermissionExtra != -1) {
                         this.setToneWithPermission( this.pendingPermissionType,  this.pendingPermissionExtra);
                    }
                } else {
                     this.pendingPermissionType = -1;
                     this.pendingPermissionExtra = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onUserLeaveHint() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
         this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item id carries the track index; -1 goes to the superclass, and any unknown group also
     * returns the superclass result.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            switch(item.getGroupId()) {
                // Tone groups 1 to 3 first need write-settings access, then storage permission
                // through setToneWithPermission.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setToneWithPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setToneWithPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setToneWithPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Shares getListeningText for the chosen track as a plain-text SEND intent.
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String listening_to = this.getListeningText(audioItem);
                                if (listening_to.length() == 0) {
                                    listening_to = this.getString(R.string.listening_to, new Object[]{ColorResolver.resolve(this, this.defaultAccentColor)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listening_to);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
                // lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable non-stream item, with autoplay true for 11
                // and false for 12, through the bound cache service or, if unbound, through a
                // DOWNLOAD intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    this.playTrackAt(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop (16, 17) act only when the chosen track is the current one in the
                // playlist the service holds.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // For the current track, rewinds to 0 and zeroes its cached size; for any other
                // track only the cached size is zeroed, which needs the cache service. The list is
                // redrawn when either happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean resetPlayer = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if (resetPlayer) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                            }
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                            resetPlayer = true;
                        } else {
                            resetPlayer = false;
                        }

                        if (resetPlayer) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound cache service or, if unbound, through
                // a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Forces the share item into the action bar when enabled, keeps the refresh item only when
     * needsRefreshAction is set, and replays a pending refresh request now that the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if ( this.showShareInMenu) {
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

        if ( this.needsRefreshAction) {
             this.refreshMenuItem = menu.findItem(R.id.refresh);
            if ( this.refreshPending) {
                 this.showRefreshAction();
            }
        } else {
             this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll position and then expands; repeat items need a playlist; the
     * shuffle items leave handled false, so the superclass also receives them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if ( this.playlist != null) {
                     this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if ( this.playlist != null) {
                     this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( this.playlist != null) {
                     this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text unless it is empty or the
                // no-track string, then adds the current item's URL; for example "listening to T"
                // plus " " plus its URI.
                String listening_to = "";
                if ( this.audioService != null && this.audioService.hasTrack()) {
                    listening_to = this.audioService.getNowPlayingText();
                    if (listening_to != null && listening_to.length() > 0 && !listening_to.equals(this.getString(R.string.no_track))) {
                        listening_to =  this.getString(R.string.listening_to, listening_to);
                    } else {
                        listening_to = "";
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (listening_to.length() > 0) {
                            listening_to = listening_to + " ";
                        }

                        listening_to = listening_to + currentItem.uri;
                    }
                } else if ( this.playlist != null) {
                    int taskIndex = this.playlist.getCurrentIndex();
                    if (taskIndex != -1) {
                        listening_to = this.getListeningText(this.playlist.getCurrentItem());
                    }
                }

                // With nothing to describe, the share text names this screen's title instead.
                if (listening_to.length() == 0) {
                    listening_to = this.getString(R.string.listening_to, new Object[]{this.getString(R.string.Audio305503_activity_title)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listening_to);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if ( this.audioService != null) {
                    intent = new Intent( this.audioService.getStopAction(), null,  this,  this.audioService.getClass());
                     this.startService(intent);
                }
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects preferences and not the service.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
        MenuItem menuItem;
        if (groupItem != null) {
            SubMenu subMenu = groupItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                if ( this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        groupItem = menu.findItem(R.id.repeat_mode);
        if (groupItem != null) {
            SubMenu subMenu = groupItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                Playlist.RepeatMode repeatMode =  this.getRepeatMode();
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

                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setToneWithPermission; each in-range request clears the
     * pending fields afterwards, granted or not.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     this.startSetToneService( this.pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     this.startSetToneService( this.pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     this.startSetToneService( this.pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

         this.pendingPermissionType = -1;
         this.pendingPermissionExtra = -1;
    }

    private String statusText;
    /**
     * Stores the first fully visible row (0 when none is), plus the playback state name and
     * current index, in this activity's private preferences.
     */
    private void savePlaylistState() {
        if ( this.layoutManager != null) {
            int listIndex =  this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences =  this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if ( this.playlist != null) {
                        editor.putString("playerState",  this.playlist.playbackState.name());
                        editor.putInt("currentTrack",  this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Saves the list position whenever the activity pauses.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
         this.retainingInstance = false;
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onRestart() {
        super.onRestart();
        if ( this.playlistExpandable) {
            AdManager.refresh();
        }

    }

    /**
     * True only when the cache service is bound, the key is non-empty and the cache file for it
     * exists on disk.
     */
    private boolean isCacheFilePresent(String key) {
        return this.cacheService != null && key != null && key.length() > 0 && new File(this.cacheService.getFilePath(key)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist timelinePlaylist = this.audioService.getPlaylist();
            if (timelinePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match this screen's, the index is recovered
                // only if it is the same playlist; otherwise the method returns without handing
                // anything over.
                if (!timelinePlaylist.matches(this.playlist)) {
                    if (!timelinePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Keeps the service's index if it still points at the playing item; otherwise
                    // the playing item is located in the new playlist by equality and then by URI,
                    // and -1 if absent.
                    int indexToPlay = timelinePlaylist.getCurrentIndex();
                    if (indexToPlay == -1 || !AudioItem.areSame(timelinePlaylist.getItem(indexToPlay), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            indexToPlay = playlist.indexOf(currentItem);
                            if (indexToPlay == -1) {
                                indexToPlay = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            indexToPlay = -1;
                        }
                    }

                    if (playlist.isValidIndex(indexToPlay)) {
                        playlist.setCurrentIndex(indexToPlay);
                    }
                }

                // The handed-over playlist takes the service's current playback state.
                playlist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    private AudioCacheService cacheService;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * The service is reached through an in-process ServiceBinder, so AudioService must run in this
     * process.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the in-process binder, refreshes the seek bar, stops blinking
        // while paused, then reconciles playlists before the initial auto-play.
        public final void onServiceConnected(ComponentName className, IBinder service) {
             audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
             serviceBound = true;
             updateSeekBar();
            if ( audioService.getState() == AudioService.PlaybackState.Paused) {
                if ( blinkTimer != null) {
                     blinkTimer.stop();
                }
            }

            // An empty or missing service playlist gets this screen's playlist; a playlist
            // isSameAs ours replaces the local object, so screen and service share one instance
            // with its index and order.
            boolean initializePlaylist = false;
            if ( playlist != null && audioService != null) {
                Playlist timelinePlaylist =  audioService.getPlaylist();
                if (timelinePlaylist == null || timelinePlaylist.size() == 0) {
                    initializePlaylist = true;
                } else if ( playlist.isSameAs(timelinePlaylist)) {
                     playlist = timelinePlaylist;
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(timelinePlaylist);
                    }
                }

                if (initializePlaylist) {
                     audioService.setPlaylist( playlist);
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                }

                // On a fresh start, whichever of refreshList and this callback finds both the
                // playlist and the service present plays track 0 and clears the flag, so it plays
                // only once.
                // As in refreshList, a service playing or paused on this same playlist is left alone.
                if ( needsInitialLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs( audioService.getPlaylist())) {
                         playTrackAt(0);
                    }
                     needsInitialLoad = false;
                }
            }

             // Indicators are refreshed from stored modes once the service is available.
             updateShuffleIndicator( getShuffleMode());
             updateRepeatIndicator( getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        public final void onServiceDisconnected(ComponentName className) {
             serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new
            ServiceConnection() {
        // Points the cache service at this screen's own cache file "Audio305503_cache.dat".
        public final void onServiceConnected(ComponentName className, IBinder service) {
             cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
             cacheBound = true;
             cacheService.switchCache("Audio305503_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
             cacheBound = false;
             cacheService = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the current-time view and then flips it, so the time
     * alternates between visible and invisible; the receivers start it on Preparing and Stopped
     * and stop it on Playing and Paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
        public final void run() {
            if (currentTimeView != null) {
               if (blinkVisible){
                    currentTimeView.setVisibility(View.VISIBLE);
                }else{
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible =
                        (blinkVisible == true ? false : true);
            }
        }}
    );

    /**
     * A colour of -1 means "take the primary colour of the toolbar theme"; if that theme attribute
     * resolves to 0, the accent stays unchanged. The icon colour is the theme's secondary colour
     * derived from the accent.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarRes = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme);
            if (toolbarRes != 0) {
                Context themedContext = ThemeUtils.getThemedContext( this, toolbarRes);
                this.accentColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            this.accentColor = color;
        }

        this.iconColor = this.accentColor;
        int iconVisibilityRes = ThemeUtils.resolveResourceId( this,  R.attr.toolbar_theme);
        if (iconVisibilityRes != 0) {
            Context iconVisibilityContext = ThemeUtils.getThemedContext( this, iconVisibilityRes);
            this.iconColor = ThemeUtils.getSecondaryColor(iconVisibilityContext, this.accentColor);
        }

        // Transport buttons, title and times use the accent colour; the shuffle and repeat
        // indicators use the icon colour, which the indicator methods later switch to the accent
        // for active modes.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN);
        }


        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor( this.accentColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor( this.accentColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor( this.accentColor);
        }

    }

    /**
     * A background of -1 leaves the controls bar colour as it is; the accent is applied either
     * way.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor( this.toolbarColor);
            }
        }

        this.applyToolbarColors(accentColor);
    }


    /**
     * Turns service broadcasts into UI updates, but only while the service plays this screen's
     * playlist; every other broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio305503.this.isPlayingPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The state travels as the enum name; valueOf throws if it is missing or
                    // unknown.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch(state) {
                        // Preparing shows the title and pause button, starts blinking the time and
                        // resets progress to "0:00".
                        case Preparing:
                            if (Audio305503.this.audioService != null) {
                                Audio305503.this.setTrackTitle(Audio305503.this.audioService.getNowPlayingText());
                            }

                            Audio305503.this.updatePlayPauseButtons(true);
                            if (Audio305503.this.blinkTimer != null) {
                                if (Audio305503.this.currentTimeView != null) {
                                    Audio305503.this.blinkTimer.start();
                                    Audio305503.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (Audio305503.this.seekBar != null) {
                                Audio305503.this.seekBar.setProgress(0);
                            }

                            Audio305503.this.setCurrentTime("0:00");
                            break;
                        // Stopped resets progress, shows the play button and blinks the time; a
                        // real title is blanked, while the no-track string stays.
                        case Stopped:
                            if (Audio305503.this.seekBar == null) {
                                Audio305503.this.seekBar = (SeekBar)Audio305503.this.findViewById(R.id.seekbar);
                            }

                            if (Audio305503.this.seekBar != null) {
                                Audio305503.this.seekBar.setProgress(0);
                            }

                            Audio305503.this.setCurrentTime("0:00");
                            Audio305503.this.updatePlayPauseButtons(false);
                            if (Audio305503.this.blinkTimer != null) {
                                if (Audio305503.this.currentTimeView != null) {
                                    Audio305503.this.blinkTimer.start();
                                    Audio305503.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }


                            if (Audio305503.this.statusText != null && !Audio305503.this.statusText.equals(Audio305503.this.getString(R.string.no_track))) {
                                Audio305503.this.setTrackTitle("");
                            }
                            break;
                        // Playing calls updateSeekBar, which restarts the once-a-second position
                        // loop, and stops the blinking with the time visible.
                        case Playing:
                            Audio305503.this.updateSeekBar();
                            Audio305503.this.updatePlayPauseButtons(true);
                            if (Audio305503.this.blinkTimer != null) {
                                if (Audio305503.this.currentTimeView != null) {
                                    Audio305503.this.blinkTimer.stop();
                                    Audio305503.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }


                            break;
                        case Paused:
                            Audio305503.this.updatePlayPauseButtons(false);
                            if (Audio305503.this.blinkTimer != null) {
                                Audio305503.this.blinkTimer.stop();
                            }
                            if (Audio305503.this.currentTimeView != null) {
                                Audio305503.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                    }

                    // Every state change redraws the list so rows bind against the new playback
                    // state.
                    RecyclerView.Adapter adapter = Audio305503.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar and time text only when the seek bar
                    // exists.
                    if (Audio305503.this.seekBar != null) {
                        int seekPos = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305503.this.seekBar.setProgress(seekPos);
                        Audio305503.this.setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no-track string; while stopped with a real title
                    // shown, incoming text is blanked so the stopped view stays empty.
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio305503.this.audioService != null && Audio305503.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio305503.this.statusText != null && !Audio305503.this.statusText.equals(Audio305503.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio305503.this.getString(R.string.no_track);
                    }

                    Audio305503.this.setTrackTitle(nowPlayingText);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Error text from the service replaces the track title.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio305503.this.setTrackTitle(errorMessage);
                    }

                }
            }
        }
    }



    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives results of LOAD, EXPAND and SAVE requests sent to Audio305503_PlaylistManager. The
     * playlist itself is handed over through the manager's static current playlist, not in the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it to
         * the service and redraw; NOT_LOADED starts an expansion; SAVED is ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needsPlaybackUpdate;
            Playlist playlist;
            Playlist.RepeatMode repeatMode;
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated afterwards only if it has no playlist or already holds a
                // playlist isSameAs this screen's old one.
                needsPlaybackUpdate = false;
                if (Audio305503.this.audioService != null) {
                    if (Audio305503.this.audioService.getPlaylist() == null) {
                        needsPlaybackUpdate = true;
                    } else if (Audio305503.this.audioService.getPlaylist().isSameAs(Audio305503.this.playlist)) {
                        needsPlaybackUpdate = true;
                    }
                }

                Playlist.RepeatMode timelineRepeatMode = Audio305503.this.getRepeatMode();
                Playlist.ShuffleMode timelineShuffleMode = Audio305503.this.getShuffleMode();
                playlist = Audio305503_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio305503.this.playlist = playlist;
                    Audio305503.this.playlist.repeatMode = timelineRepeatMode;
                    Audio305503.this.playlist.shuffleMode = timelineShuffleMode;
                    Audio305503.this.syncServicePlaylist(Audio305503.this.playlist);
                    Audio305503.this.refreshList();
                    Audio305503.this.updateShuffleIndicator(Audio305503.this.getShuffleMode());
                    Audio305503.this.updateRepeatIndicator(Audio305503.this.getRepeatMode());
                    // A freshly loaded playlist is written back through the manager right away.
                    Audio305503.this.savePlaylist();
                    if (needsPlaybackUpdate) {
                        Audio305503.this.audioService.setPlaylist(Audio305503.this.playlist);
                        Audio305503.this.audioService.startIndex = 0;
                    }

                    Audio305503.this.updateSeekBar();
                    // A paused service of this playlist must not leave the time blinking.
                    if (Audio305503.this.audioService != null && Audio305503.this.isPlayingPlaylist() && Audio305503.this.audioService.getState() == AudioService.PlaybackState.Paused &&
                    Audio305503.this.blinkTimer != null) {
                        Audio305503.this.blinkTimer.stop();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable stored playlist, the tracks are expanded from the resource
                // arrays.
                Audio305503.this.expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED but without saving here, since expandPlaylist already
                // asked the manager to save after expanding; the refresh spinner is hidden whether
                // or not a playlist arrived.
                needsPlaybackUpdate = false;
                if (Audio305503.this.audioService != null) {
                    if (Audio305503.this.audioService.getPlaylist() == null) {
                        needsPlaybackUpdate = true;
                    } else if (Audio305503.this.audioService.getPlaylist().isSameAs(Audio305503.this.playlist)) {
                        needsPlaybackUpdate = true;
                    }
                }

                repeatMode = Audio305503.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305503.this.getShuffleMode();
                playlist = Audio305503_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio305503.this.playlist = playlist;
                    Audio305503.this.playlist.repeatMode = repeatMode;
                    Audio305503.this.playlist.shuffleMode = shuffleMode;
                    Audio305503.this.syncServicePlaylist(Audio305503.this.playlist);
                    Audio305503.this.refreshList();
                    Audio305503.this.updateShuffleIndicator(Audio305503.this.getShuffleMode());
                    Audio305503.this.updateRepeatIndicator(Audio305503.this.getRepeatMode());
                    if (needsPlaybackUpdate) {
                        Audio305503.this.audioService.setPlaylist(Audio305503.this.playlist);
                        Audio305503.this.audioService.startIndex = 0;
                    }
                }

                Audio305503.this.hideRefreshAction();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches here; its status name is parsed with valueOf,
                // which throws for unknown names, and only ERROR_EXPANDING hides the refresh
                // spinner.
                String statusText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio305503.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Reconciles cache records with the playlist and player off the main thread, returning whether
     * anything changed so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Activity whose playlist, cache service and audio service the task reads from the
         * background thread.
         */
        Audio305503 audio;


        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (this.audio.playlist != null && this.audio.cacheService != null) {
                // Both preference flags are read once per run and applied to every item.
                boolean manualCacheManagementEnabled = CachePreferences.isCacheEnabled();
                boolean cacheNewEpisodesEnabled = CachePreferences.isAutoDownloadEnabled();
                if (this.audio.audioService != null) {
                    boolean isSamePlaylist = this.audio.playlist.isSameAs(this.audio.audioService.getPlaylist());
                    // When the service plays another playlist, comparison is against
                    // AudioItem.empty(), so no item here counts as the current track.
                    AudioItem currentItem = isSamePlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.audio.playlist.size();
                    changed = false;

                    for (int count = 0; count < size && !this.isCancelled(); ++count) {
                        AudioItem item = this.audio.playlist.getItem(count);
                        if (item != null) {
                            String key = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);
                            if (this.audio.cacheService.containsItem(key)) {
                                CacheItem cacheItem = this.audio.cacheService.getCacheItem(key);
                                // A complete record is reset unless caching is enabled and its
                                // file exists; for example, complete with caching disabled gets
                                // reset.
                                if (cacheItem.complete && !(manualCacheManagementEnabled && this.audio.isCacheFilePresent(key))) {
                                    this.audio.cacheService.setItemComplete(key, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading without autoplay when automatic
                                // downloads are on.
                                if (cacheNewEpisodesEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.audio.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameTrack)) {
                                    // A record marked playing or streaming that is not the current
                                    // track of this playlist is set back to STOPPED.
                                    this.audio.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isSamePlaylist && isSameTrack) {
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        this.audio.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.audio.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.audio.audioService.isPaused()) {
                                    this.audio.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the complete flags are reconciled.
                    int size = this.audio.playlist.size();
                    changed = false;

                    for (int count = 0; count < size && !this.isCancelled(); ++count) {
                        AudioItem item = this.audio.playlist.getItem(count);
                        if (item != null) {
                            String key = item.uri;
                            if (this.audio.cacheService.containsItem(key) && this.audio.cacheService.getCacheItem(key).complete
                                    && !(manualCacheManagementEnabled && this.audio.isCacheFilePresent(key))) {
                                this.audio.cacheService.setItemComplete(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        protected final void onCancelled() {

        }

        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!this.isCancelled() && hasChanges && this.audio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
