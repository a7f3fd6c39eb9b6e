/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback by sending intents to AudioService and reading its
 * state over a binding. The playlist is either built at once from array resources, or, when those
 * resources call for expansion, loaded or expanded by Audio305709_PlaylistManager, which
 * broadcasts the result back to PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers the broadcast receivers, and onStop undoes all of it, so the
 * service fields are non-null only between a connection callback and the next onStop. Shuffle and
 * repeat modes live in shared preferences and are put back on every playlist that replaces
 * activePlaylist. The track context menu leads into set-as-ringtone, notification or alarm flows
 * that pass through the write-settings screen and the storage permission, with pendingType and
 * pendingPosition carrying the request between those steps.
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
 * The activity serves as the click listener for the control buttons and as both PlaylistAdapter
 * callbacks; updateList passes this same object in all three roles when it creates the adapter.
 */
public class Audio305709 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean initialized = true;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is saved only while the
     * dialog shows, restored in onCreate, applied by onPrepareDialog after layout and reset to 0
     * whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides in
     * onCreate between loading through the manager and building the playlist locally, and it gates
     * the playlist save in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Cancelled and cleared in onStop, so no cache sync result is applied after the activity
     * stops.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Holds the result of bindService in onStart and follows the connection callbacks; onStop
     * unbinds only when it is true, so unbindService is not called for a connection that was never
     * requested.
     */
    private boolean cacheServiceBound;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable and kept across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until cacheServiceConnection connects and again after onStop or a disconnect. Every
     * caller checks it and, where it can, falls back to sending an intent to the cache service.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item whose expanded action view shows the refresh progress. It is null before
     * the options menu exists and when the playlist is not expandable, and showRefreshProgress
     * then defers through startProgress.
     */
    private MenuItem refreshItem;
    /**
     * Starts as STREAM and is replaced in every onStart by the default play mode read from
     * PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Uri of the last live stream whose info fetch came back empty. isNewInfo compares against it
     * so the same stream is not queried again, and it survives recreation under the key
     * "LastBad7Html". It is volatile because it is written from the runnable posted by
     * showTrackInfo.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can show it again. The Stopped handling
     * compares it with the no_track string.
     */
    private String statusText;
    /**
     * The running track info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private View dialogView;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one rather
     * than queueing another.
     */
    private Toast toast = null;
    /**
     * Remembers that refresh progress was asked for before refreshItem existed;
     * onCreateOptionsMenu replays it and hideRefreshProgress clears it. It is also saved in the
     * instance state.
     */
    private boolean startProgress;
    /**
     * True from the moment showTrackInfo opens the info dialog until OK or cancel closes it.
     * onPrepareDialog fills the dialog only while it is true, and it is saved so the dialog
     * contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Tint for play, pause, previous, next, title and time views, and for shuffle or repeat when
     * active; applyToolbarColors replaces the initial value.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int baseColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * -1 marks a theme that is not resolved yet; onCreate fills it from ColorResolver the first
     * time.
     */
    int themeId = -1;

    /**
     * serviceBound becomes true in onServiceConnected; bindRequested is set as soon as bindService
     * is called. Together they keep onStart from binding twice while a connection is pending, and
     * let onStop unbind a request that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private CacheLoader cacheLoader;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only when the activity was created without saved state. Whichever of updateList or
     * onServiceConnected first has both a playlist and the service makes the start decision and
     * then clears the flag, so automatic playback is tried at most once per creation.
     */
    private boolean autoStart;
    /**
     * A set-as-sound request in flight: the EXTERNAL_READ_FILE_* type and the track position. -1
     * in either means no request, and every dialog cancel, denial and completion resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Feature switches read by onCreateTrackContextMenu when adding entries and checked again by
     * onContextItemSelected before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share menu item is pinned to the action bar with its icon; when false the item
     * is removed from the menu.
     */
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Item whose track info is being fetched, set just before the progress dialog is shown. It is
     * parcelled into the saved state, so after recreation onPrepareDialog can start the fetch
     * again; showTrackInfo, dialog cancel, an asset error and onDestroy clear it.
     */
    AudioItem pendingItem;

    // True when the cache service has a file on disk for the url
    private static boolean hasCachedFile(Audio305709 activity, String url) {
        // It takes the activity as a parameter so CacheStateTask can call it. The short-circuit
        // order keeps getFilePath from being called while the cache service is unbound or for a
        // null or empty url, and those cases give false without touching the disk.
        return activity.audioCacheService != null && url != null && url.length() > 0
                && new File(activity.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Lowercases the fixed type word and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Phase of the blink: when true the next tick makes the current time visible, otherwise it
     * hides it, and each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity; track info results and dialog removal are
     * posted through it so they run on that thread after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Makes the elapsed time blink while playback is paused. It is started on Paused, both on
     * connect and on playlist load, and stopped on Playing, Preparing, Stopped and onStop. Each
     * stop also forces the time view visible, because stopping during an invisible phase would
     * otherwise leave it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            // currentTimeView is found lazily by setCurrentTime, so a tick can arrive before the
            // view has been looked up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * The playlist this screen shows and controls. It can be replaced by a locally built list, by
     * the manager's loaded or expanded list, or by the very object the service holds when both are
     * the same playlist; it is null until one of these happens, so every user checks it.
     */
    private Playlist activePlaylist;
    protected RecyclerView recyclerView;

    /**
     * Display rotation recorded at creation; -1 when no display was available.
     */
    private int lastRotation = -1;

    /**
     * When the menu item exists its action view is expanded at once and any deferred request is
     * dropped. Otherwise the request is stored: expansion started in onCreate runs before the menu
     * is inflated, so startProgress is set and onCreateOptionsMenu calls this again once
     * refreshItem is found.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a menu created later does not show progress
     * for an expansion that has already finished.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    // Updates the play/pause icon indicator
    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only while the service is on this activity's playlist; if another
        // playlist is playing, play is shown here even though audio is running.
        showPause = showPause && isPlayingActivePlaylist();
        // Buttons are found lazily and cached; they stay null when the music controls stub did not
        // inflate, and then nothing is changed.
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
     * Creates the adapter on the first call, passing this activity as the item click and context
     * menu listeners; later calls only hand the new playlist to the existing adapter. It then
     * scrolls to the index savePosition stored and makes the one-time automatic start decision.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, activePlaylist,
                        R.layout.audio_list_row_audio305709));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(activePlaylist);
                }
            }

            // LIST_INDEX is kept in this activity's own private preferences and defaults to 0, so
            // a first visit opens at the top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // This only runs when the service is already bound. If it is not, autoStart stays set
            // and onServiceConnected makes the decision instead.
            if (autoStart && activePlaylist != null && audioService != null) {
                boolean isSamePlaylistPlaying =
                        activePlaylist.isSameAs(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or when it is paused on some other
                // playlist. If it is playing anything, or paused on this same playlist, it is left
                // alone; the flag is cleared in every case.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylistPlaying)) {
                    playTrackAt(0);
                }
                autoStart = false;
            }
        }
    }

    /**
     * Moves the playlist cursor first, so the list shows the chosen row even when nothing can be
     * played yet. Then it hands the whole playlist to the service and sends the play action with
     * the index in the TRACK_INDEX extra.
     */
    private void playTrackAt(int index) {
        if (activePlaylist != null) {
            activePlaylist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate; a missing adapter or an index with no item gives a null
        // item, and then no intent is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(activePlaylist);
            // The start index is reset and autoplay switched off before the intent carries the
            // chosen index, as the other play paths in this class also do.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar look it up again and set
            // the title from the service's now-playing text, since updateSeekBar only sets the
            // title when this reference is null.
            trackTitleView = null;

            // The connection can be lost while the service reference remains, so the service is
            // bound again and the seek bar is refreshed from onServiceConnected; when still bound
            // it is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Each run copies the service position into the seek bar and elapsed time, showing "0:00" when
     * the service reports -1. It reschedules itself one second later only while the service is
     * playing, so a pause or stop ends the loop and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as a click on a row that is no longer bound, are ignored; any other
     * position plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            String eventName = getEventName();
            String className = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id carries the track position and its group id the action;
     * onContextItemSelected decodes both. Nothing is added for an invalid position, track info
     * needs an existing item, and the ringtone entry appears only on devices with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (activePlaylist != null && activePlaylist.isValidIndex(position)) {
            AudioItem item = activePlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(RINGTONE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title used by the analytics calls, taken from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305709_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the fixed key "material".
     */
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
        if (requestCode == 50) { // returned from the write-settings permission screen
            // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
            // grant was given and a request is still pending, requestSetAs continues with the
            // storage permission step; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSetAs(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id; each transport action is sent to the service as an intent, and a
     * control tapped before the service connects does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this activity's playlist and asks for its current
                    // index, or 0 without a playlist, with player type 0.
                    audioService.setPlaylist(activePlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            (activePlaylist != null ? activePlaylist.getCurrentIndex() : 0));
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String className = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service is on this playlist it moves tracks itself. Otherwise only the
                // local cursor moves and the list is redrawn, so the highlighted row changes
                // without starting playback.
                if (isPlayingActivePlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (activePlaylist != null) {
                    activePlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingActivePlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (activePlaylist != null) {
                    // Same as previous, but the local step is marked as a manual advance.
                    activePlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The toast is chosen from the old mode: from SEQUENTIAL it announces shuffle on
                // and switches to SHUFFLE, from any other mode it announces shuffle off and goes
                // back to SEQUENTIAL.
                final Playlist.ShuffleMode mode = getSavedShuffleMode();
                final String msg = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        getString(R.string.audio_shuffle_is_on) :
                        getString(R.string.audio_shuffle_is_off));
                setShuffleMode((mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        Playlist.ShuffleMode.SHUFFLE :
                        Playlist.ShuffleMode.SEQUENTIAL), msg);
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                final Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids from the track context menu are track positions. An id of -1 marks an item this
        // menu did not create and goes straight to the superclass, as do unknown group ids through
        // the default branch.
        int position = menuItem.getItemId();
        boolean callSuper = (position == -1);

        if (!callSuper) {
            switch (menuItem.getGroupId()) {
                // When the app may already write system settings it goes straight to the storage
                // permission step; otherwise the user is first sent to grant write settings, and
                // onActivityResult resumes the request from there.
                case RINGTONE_MENU_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(EXTERNAL_READ_FILE_RINGTONE, position);
                        } else {
                            requestWriteSettings(EXTERNAL_READ_FILE_RINGTONE, position);
                        }
                    }
                    break;

                case NOTIFICATION_MENU_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(EXTERNAL_READ_FILE_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(EXTERNAL_READ_FILE_NOTIFICATION, position);
                        }
                    }
                    break;

                case ALARM_MENU_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(EXTERNAL_READ_FILE_ALARM, position);
                        } else {
                            requestWriteSettings(EXTERNAL_READ_FILE_ALARM, position);
                        }
                    }
                    break;

                case SHARE_MENU_GROUP:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (activePlaylist != null) {
                            AudioItem item = activePlaylist.getItem(position);
                            if (item != null) {
                                // The share text is built from the item's title, artist, album,
                                // year and url; only an empty result falls back to the generic
                                // listening_to message.
                                String nowPlaying = getNowPlayingText(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ColorResolver.resolve(this, themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
                    break;

                // Deletion goes through the bound cache service when connected; otherwise the
                // cache service is started with the DELETE action and the item's uri so it is
                // still removed.
                case DELETE_CACHE_MENU_GROUP:
                    if (activePlaylist != null) {
                        AudioItem item = activePlaylist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD_MENU_GROUP:
                    // Cancelling needs a connected cache service; there is no intent fallback for
                    // it.
                    if (activePlaylist != null && audioCacheService != null) {
                        AudioItem item = activePlaylist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Only cacheable items that are not live streams are downloaded. This differs from
                // download-and-play only in the last argument of downloadItem and in the AUTOPLAY
                // extra of the intent fallback.
                case DOWNLOAD_CACHE_MENU_GROUP:
                    if (activePlaylist != null) {
                        AudioItem item = activePlaylist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case DOWNLOAD_AND_PLAY_CACHE_MENU_GROUP:
                    if (activePlaylist != null) {
                        AudioItem item = activePlaylist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // The chosen item is stored in pendingItem before showDialog, because
                // onPrepareDialog reads it to start the fetch behind the progress dialog.
                case TRACK_INFO_MENU_GROUP:
                    if (activePlaylist != null) {
                        AudioItem item = activePlaylist.getItem(position);
                        if (item != null) {
                            boolean stream = item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case STOP_PLAYBACK_MENU_GROUP:
                    // Stop acts only when the chosen row is the current track of the playlist the
                    // service is playing; on any other row it does nothing.
                    if (audioService != null)
                    {
                        if (activePlaylist != null
                                && activePlaylist.isSameAs(audioService.getPlaylist())
                                && (activePlaylist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case PAUSE_PLAYBACK_MENU_GROUP:
                    if (audioService != null)
                    {
                        if (activePlaylist != null
                                && activePlaylist.isSameAs(audioService.getPlaylist())
                                && (activePlaylist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case REWIND_PLAYBACK_MENU_GROUP:
                    // On the track now playing it seeks to the start and resets the cached size to
                    // 0. On another track it only resets the cached size, which needs the cache
                    // service. The list is redrawn whenever either change was made.
                    if (audioService != null && activePlaylist != null)
                    {
                        boolean updateList = false;
                        if (activePlaylist.isSameAs(audioService.getPlaylist())
                                && (activePlaylist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(activePlaylist.getUri(position), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(activePlaylist.getUri(position), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Both the play-pause and play-stop entries start playback of the chosen track.
                case PLAY_PAUSE_MENU_GROUP: {
                    playTrackAt(position);
                    String eventName = getEventName();
                    String className = getActivityTitleForAnalytics();
                    break;
                }

                case PLAY_STOP_MENU_GROUP: {
                    playTrackAt(position);
                    String eventName = getEventName();
                    String className = getActivityTitleForAnalytics();
                    break;
                }

                default:
                    callSuper = true;
                    break;
            }
        }

        // True when a group here handled the item; otherwise the superclass decides.
        return (!callSuper || super.onContextItemSelected(menuItem));
    }

    /**
     * The order matters: the controls stub is inflated and its buttons wired before the list is
     * set up, the saved state is restored before the playlist source is picked because it feeds
     * the expansion age, and the rotation and colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305709_activity_title);

        // NO_ID leaves the inflated layout's root with its own id instead of the stub's; if
        // inflation gives no view the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Find RecyclerView by ID
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row content changes do not resize the list, so the RecyclerView may skip relayout of
        // itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        // Set LayoutManager to RecyclerView
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ColorResolver.resolve(this);
        }

        boolean gettingInfo = false;
        // These keys must match the ones written in onSaveInstanceState; a missing key gives null,
        // false or the stated default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null parcelled item means a fetch was running at save time; onPrepareDialog
            // restarts it when the progress dialog is restored.
            gettingInfo = (pendingItem != null);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoStart = (savedInstanceState == null);
        // If the manager is already loading, for example after a rotation, no second load is sent.
        // On a fresh start the expandable flags are worked out again, and progress is shown if an
        // expansion is running.
        if (!Audio305709_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array
                            .Audio305709_track_types,
                    R.array.Audio305709_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 millisecs in a day
                long expirationTime = ((!showingTrackInfo && !gettingInfo) ? 86400000 : 0);
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.action.LOAD",
                        null, this, Audio305709_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305709_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        expirationTime);
                startService(intent);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, carries the saved shuffle and repeat modes and
                // the owner class name, and is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio305709/playlist_788346_504518_305709";
                builder = builder.addTracks(this, R.array.Audio305709_track_files,
                        R.array.Audio305709_track_titles,
                        R.array.Audio305709_track_descriptions,
                        R.array.Audio305709_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                activePlaylist = builder.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305709_track_types,
                        R.array.Audio305709_track_files);
            }
            if (Audio305709_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View contentAdLayout = findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colours from the toolbar theme instead of a
        // given text colour.
        applyToolbarColors(-1); // Initial color
    }

    // Dialogs
    // Define the dialog types that are used by this activity
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The EXTERNAL_READ_FILE_* values serve as pendingType values and as permission request codes,
     * and requestSetAs maps them to the RingtoneManager sound types.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int EXTERNAL_READ_FILE_RINGTONE = 1;
    private static final int EXTERNAL_READ_FILE_NOTIFICATION = 2;
    private static final int EXTERNAL_READ_FILE_ALARM = 3;

    // Menus
    // Define menu groups for context menu
    private static final int RINGTONE_MENU_GROUP = 1;
    /**
     * Group ids tell onContextItemSelected which action a context menu item means, while its item
     * id carries the track position.
     */
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_CACHE_MENU_GROUP = 11;
    private static final int DOWNLOAD_CACHE_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_PAUSE_MENU_GROUP = 14;
    private static final int PLAY_STOP_MENU_GROUP = 15;
    private static final int PAUSE_PLAYBACK_MENU_GROUP = 16;
    private static final int STOP_PLAYBACK_MENU_GROUP = 17;
    private static final int REWIND_PLAYBACK_MENU_GROUP = 18;
    private static final int DELETE_CACHE_MENU_GROUP = 19;

    /**
     * Preference key for the first fully visible row, written by savePosition and read by
     * updateList.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * The track info dialog is built once and reused; its view is kept in dialogView so
     * onPrepareDialog can fill it on every show. OK and cancel both clear showingTrackInfo, so a
     * recreated activity does not show the dialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                dialogView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes the dialog, so the next showDialog creates a fresh one and
                // onPrepareDialog starts a new fetch.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * False for a null url or for the uri whose last fetch came back empty. Example: stream X
     * returns no metadata, so lastBadHtml becomes X and the next request for X shows the basic
     * info without fetching.
     */
    private boolean isNewInfo(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Share is pinned to the action bar when enabled. Refresh stays only when the playlist needs
     * it, and a refresh progress asked for earlier is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The fetch is cancelled here so a late result is not acted on after destruction, and the
     * service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Repeat entries are consumed only when a playlist exists. Shuffle entries change the mode but
     * leave callSuper true, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean callSuper = true;

        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (activePlaylist != null) {
                    callSuper = false;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (activePlaylist != null) {
                    callSuper = false;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (activePlaylist != null) {
                    callSuper = false;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                callSuper = false;
                break;

            // The scroll position is saved before the playlist is rebuilt from its resources
            // through the manager.
            case R.id.refresh: {
                savePosition();
                startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                callSuper = false;
                break;
            }

            // The share text comes from the service's now-playing text, unless it is the no_track
            // string, followed by the current item's url. Without a service track it comes from
            // the active playlist's current item, and if still empty it names the activity.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item.uri;
                    }
                } else if (activePlaylist != null &&
                        activePlaylist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(activePlaylist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            getString(R.string.Audio305709_activity_title));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                callSuper = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                callSuper = false;
                break;

            default:
                break;
        }
        return (!callSuper || super.onOptionsItemSelected(menuItem));
    }

    /**
     * Saves the list position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each field and hides the heading,
     * line and text trio of any empty one; for the progress dialog it starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Only filled while the info is meant to show; a dialog brought back after OK would
            // otherwise get stale fields.
            if (showingTrackInfo && dialogView != null) {
                TextView titleText = (TextView) dialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = dialogView.findViewById(R.id.artist_heading);
                View artistLine = dialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) dialogView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View albumHeading = dialogView.findViewById(R.id.album_heading);
                View albumLine = dialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) dialogView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View yearHeading = dialogView.findViewById(R.id.year_heading);
                View yearLine = dialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) dialogView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descriptionHeading = dialogView.findViewById(R.id.description_heading);
                View descriptionLine = dialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) dialogView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description; scrolling before layout would have no content height to
                            // move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams go to StreamTrackInfoTask unless their uri is the last one that gave
            // empty info, in which case the basic info is shown at once. Asset files are read
            // through a file descriptor, and other files are fetched by uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean stream = item.type.isLiveStream();
                if (stream) {
                    if (isNewInfo(item.uri)) {
                        pendingItem = item;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305709TrackCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener callback = new Audio305709TrackInfoListener(this, item);

                    // Asset paths are relative to the playlist folder, so "a.mp3" in folder
                    // "audio" opens "audio/a.mp3". An IOException clears the fetch state,
                    // removes the dialog and says so in a toast.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task =
                                new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = activePlaylist != null ? activePlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio305709.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the dialog is removed. It
                // is posted so the removal runs after this showDialog call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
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

                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    // Set the menu state to selected according to the repeat mode
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Return the current shuffle mode
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Modes are kept under PLAYLIST_MODE in a named preference file shared by the audio
        // screens, not in this activity's own preferences.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the default name "SEQUENTIAL" is read; valueOf throws if a stored
            // name matches no constant. The fallbacks below are used only when no preferences
            // object is returned.
            String playbackState = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playbackState);
        }
        if (mode == null) {
            if (activePlaylist != null) {
                mode = activePlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Set the new shuffle mode, update the service and its playlist
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // A switch to SHUFFLE reshuffles the local playlist. The service playlist is reshuffled
        // only when its order differs from activePlaylist's, so the same list is not shuffled a
        // second time; a distinct list with the same items still gets its own new order.
        if (activePlaylist != null) {
            // Each reshuffle of the service list depends on its order: it happens only when the
            // service list is not in the same order as the local one.
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                activePlaylist.shuffle();
            }
        }
        Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((activePlaylist == null || !playlist.hasSameOrder(activePlaylist))) {
                    playlist.shuffle();
                }
            }
        }
        // The icon changes before the preference is saved; commit writes synchronously, so
        // getSavedShuffleMode sees the new mode right away.
        updateShuffleIcon(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String playbackState = mode.name();
                editor.putString("PLAYLIST_MODE", playbackState);
                editor.commit();
            }
        }

        // Menu paths pass null, so only the shuffle button gives a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Return the current repeat mode
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Stored under REPEAT_MODE in the same shared preference file, defaulting to "OFF"; an
        // unknown stored name makes valueOf throw.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String playbackState = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(playbackState);
        }
        if (mode == null) {
            if (activePlaylist != null) {
                mode = activePlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Set the new repeat mode, update the service and the icon indicator
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service is told through its setter while the local playlist field is set directly;
        // then the icon and the saved preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (activePlaylist != null) {
            activePlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatMode = mode.name();
                editor.putString("REPEAT_MODE", repeatMode);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Set the shuffle icon and its tint
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and only tints it with the highlight colour; every
        // other mode restores the plain shuffle drawable in the base colour.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp) );
                    button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp) );
                    button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the repeat icon and its tint depending on the repeat mode
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
        // drawable, highlighted for ALL_TRACKS and in the base colour for OFF.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp) );
                    indicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp) );
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp) );
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp) );
                    indicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Request codes are the EXTERNAL_READ_FILE_* types, so a grant maps straight to a
     * RingtoneManager sound type for pendingPosition. The pending request is cleared afterwards
     * whether it was granted or not.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_READ_FILE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case EXTERNAL_READ_FILE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case EXTERNAL_READ_FILE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles; the negative button
     * or cancel drops the request.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Without storage permission it shows a rationale dialog when the system advises one, or
     * requests the permission directly; the type is the request code, so the result routes back to
     * the same sound type. With permission it maps the type and sets the sound at once. Example:
     * EXTERNAL_READ_FILE_ALARM (3) becomes RingtoneManager.TYPE_ALARM.
     */
    private void requestSetAs(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Asking user if he wants to grant permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is used as the request code, which is still
                                        // the type passed in since the dialog was shown only after
                                        // storing it.
                                        ActivityCompat.requestPermissions(
                                                Audio305709.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            int mappedType = -1;
            switch (type) {
                case EXTERNAL_READ_FILE_RINGTONE:
                    mappedType = RingtoneManager.TYPE_RINGTONE;
                    break;

                case EXTERNAL_READ_FILE_NOTIFICATION:
                    mappedType = RingtoneManager.TYPE_NOTIFICATION;
                    break;

                case EXTERNAL_READ_FILE_ALARM:
                    mappedType = RingtoneManager.TYPE_ALARM;
                    break;

                default:
                    break;
            }
            if (mappedType != -1) {
                setAsSound(position, mappedType);
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and an item that is not a live
     * stream; a ringtone also needs a phone radio. The item, the playlist folder and the sound
     * type are handed to SetRingtoneService, and each failed check shows a toast naming what went
     * wrong.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (activePlaylist != null) {
                AudioItem item = (activePlaylist.isValidIndex(trackIndex) ?
                        activePlaylist.getItem(trackIndex) : null);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // If there is no external storage, there cannot be a ringtone
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The ad refresh on return happens only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save UI state changes to the savedInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && dialogView != null) {
            View scrollView = dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio service with the START action and player type 0, binds
     * the cache service and registers the three receivers. Each step is guarded so a repeated
     * onStart does not bind or register twice. The seek bar refresh at the end leaves it disabled
     * until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            // Bind the audio service
            bindRequested = true;
            Intent intent =
                    new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");

            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio305709.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio305709.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio305709.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so playback
     * started from another screen does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingActivePlaylist()) {
                return;
            }

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                int playerType = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since valueOf throws on a
                // missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing refreshes the seek bar, which starts the one-second progress loop
                    // again, shows pause and stops the blink with the time left visible.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing takes the title from the service and resets the bar and elapsed
                    // time to zero while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets position and time and shows play; the title is cleared unless
                    // it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after any state change so each row's playback state follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While the service is stopped and the
                // title shows real text, the title is blanked instead, matching the Stopped
                // handling above.
                String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the manager's load, not-loaded, expanded and error broadcasts. A failed load falls
     * back to expanding the playlist from its resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before activePlaylist is replaced, so it compares the service's
                // playlist with the old one; a service with no playlist counts as the same.
                boolean samePlaylistPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(activePlaylist)));

                // Preserve the saved shuffle mode and repeat mode on the loaded playlist
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The loaded playlist takes the saved modes, is matched with the service's current
                // track, shown and written back to the playlist file. It is then given to the
                // service when that was playing the same list, and the blink starts again if
                // playback is paused.
                Playlist playlist = Audio305709_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activePlaylist = playlist;
                    activePlaylist.repeatMode = repeatMode;
                    activePlaylist.shuffleMode = shuffleMode;
                    syncWithService(activePlaylist);
                    updateList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylistFile();
                    if (samePlaylistPlaying) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingActivePlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpansion();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as after a load, except this branch sends no SAVE itself; the expand
                // request already carried SAVE_AFTER_EXPANDING. Progress is hidden even when no
                // playlist came back.
                boolean samePlaylistPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(activePlaylist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist playlist = Audio305709_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activePlaylist = playlist;
                    activePlaylist.repeatMode = repeatMode;
                    activePlaylist.shuffleMode = shuffleMode;
                    syncWithService(activePlaylist);
                    updateList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (samePlaylistPlaying) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name for valueOf to accept it.
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error needs handling here; it hides the refresh progress
                    // so it does not spin forever.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncWithService(Playlist playlist) {
        // If the service's list does not match and is a different playlist, it returns early and
        // the service keeps its own list. Otherwise the new list's cursor is moved to the
        // service's current track and the service's playback state is copied. When the service has
        // no list at all, it simply receives the new one.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(activePlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service index is kept while it still points at the item being played;
                    // otherwise the item is looked up in the new list, first as an item and then
                    // by uri alone. Example: the service plays a track at index 4 that sits at 7
                    // in the expanded list, so the cursor moves to 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                // Try again with just the URL
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its cursor where it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when both sides exist and the service holds this same playlist; most control and
     * broadcast handling is gated on it.
     */
    private boolean isPlayingActivePlaylist() {
        return (audioService != null && activePlaylist != null &&
                activePlaylist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From Android M on, changing ringtones needs the user to allow writing system settings; below
     * M this always returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true; // No runtime grant is needed below M
        }
    }

    /**
     * A device with no TelephonyManager is treated as phone capable; only an explicit phone type
     * of none is excluded.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Saves the playlist file unless the manager is already saving it, then cancels the cache
     * task, unbinds both services, unregisters the receivers and drops cached views so onStart
     * looks them up again. The audio binding is undone even when only requested, because
     * bindService was already called.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio305709_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again after the next bind when playback is paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshProgress();
    }

    /**
     * -1 means no swatch colour; otherwise the music controls take it as their background. The
     * text colour is then applied to the controls in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                // Styling the music controls here
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    // Tints the music controls with the toolbar text color
    private void applyToolbarColors(int textColor) {
        // A given text colour becomes the highlight; -1 takes the toolbar theme's primary colour.
        // The base colour is the theme's secondary colour derived from that highlight, or the
        // highlight itself when no toolbar theme resolves.
        if (textColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context theme = ThemeUtils.getThemedContext(this, resId);
                highlightColor = ThemeUtils.getPrimaryColor(theme);
            }
        } else {
            highlightColor = textColor;
        }
        baseColor = highlightColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context theme = ThemeUtils.getThemedContext(this, resId);
            baseColor = ThemeUtils.getSecondaryColor(theme, highlightColor);
        }
        // Play, pause
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        // Current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        // Prev, next
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle indicator(s)
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        // Repeat indicator(s)
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hook through which the layout audio_main is set as this activity's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the label for ringtone, notification or alarm; any other value throws, and the
     * callers here only pass those three RingtoneManager types.
     */
    private String getTypeLabel(int type) {
        String ringtoneType = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneType = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneType;
    }

    /**
     * Builds "title (artist, album, year) url", leaving out empty parts and the brackets when none
     * of the three is set. Example: title "A", artist "R", album "B", no year, with a url, gives
     * "A (R, B) url". Without a title only the uri is used, and the result is always wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(final AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = (artist != null && artist.length() > 0);
            final boolean hasAlbum = (album != null && album.length() > 0);
            final boolean hasYear = (year != null && year.length() > 0);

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
            if (item != null && item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * statusText is recorded even when the view is missing, so the text is saved and shown again
     * after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is found once and cached; with no such view the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Null or empty messages are skipped; the single toast is created on first use and reused
     * after that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Remembers the list scroll position and the playlist state
    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            // The playback state name and current track index are saved alongside it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, position);
                    if (activePlaylist != null) {
                        editor.putString("playerState", activePlaylist.playbackState.name());
                        editor.putInt("currentTrack", activePlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Asks the playlist manager to expand the playlist from the track resources
    private void startPlaylistExpansion() {
        // An empty playlist carrying the id, saved modes and owner class is stored as the
        // manager's current playlist before the EXPAND request names the four track resource
        // arrays, the file name and the save flag; the refresh progress then shows until a result
        // or error arrives.
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305709_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio305709/playlist_788346_504518_305709";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio305709_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305709_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305709_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305709_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305709_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305709_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * activePlaylist is handed to the manager as its current playlist before the SAVE intent is
     * sent with the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.action.SAVE", null, this,
                Audio305709_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305709_playlist.json");
        Audio305709_PlaylistManager.setCurrentPlaylist(activePlaylist);
        startService(intent);
    }

    // Update the current elapsed time of playback
    private void updateSeekBar() {
        // The seek bar is looked up afresh on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service plays this playlist: max is the duration, position
            // and times are copied, and the progress loop starts if audio is playing. The title is
            // taken from the service only when no title view is cached yet.
            if (audioService != null && isPlayingActivePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener reacts only to user drags; it seeks the service when this playlist
                // is playing and updates the elapsed time text to follow the thumb.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                                boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingActivePlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Clears the fetch state, then posts the rest so the dialogs change on the handler's thread.
     * Empty metadata gives just the item title and no stream status. Otherwise the song title
     * follows the item title after two line breaks, and a status block lists online or offline,
     * current and unique listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Empty means null or the very object returned by TrackMetadata.empty(),
                    // compared by reference.
                    boolean empty = metadata == null || metadata == TrackMetadata.empty();
                    if (empty) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections; the description comes from the item and the scroll starts at
                    // the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result for a new uri is remembered so isNewInfo stops the next
                    // fetch for that same stream.
                    if (empty && isNewInfo(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    // Syncs the cache state of every playlist item with the cache service
    final class CacheStateTask extends AsyncTask {
        /**
         * The activity field must be set before execute, because doInBackground reads the playlist
         * and both services through it.
         */
        Audio305709 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateList;
            // Without a playlist or a bound cache service there is nothing to sync and false is
            // returned.
            if (activity.activePlaylist != null && activity.audioCacheService != null) {
                boolean detectChanges = CachePreferences.isCacheEnabled();
                boolean resumeDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistActive = activity.activePlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist an empty item stands in for the
                    // current one, so rows are compared against a placeholder rather than the
                    // service's track.
                    AudioItem currentItem = (isPlaylistActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.activePlaylist.size();
                    updateList = false;

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.activePlaylist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                                // Sync up the file cache state with the cache info state
                                if (cacheItem.complete &&
                                        !(detectChanges &&
                                                hasCachedFile(activity, itemUrl))) {
                                    activity.audioCacheService.setItemComplete(itemUrl, false);
                                    updateList = true;
                                }

                                // Resume queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume when auto-download is on and the item
                                // may be cached. A PLAYING or STREAMING status left on an item
                                // that is not the current track of the active playlist is reset to
                                // STOPPED.
                                if (resumeDownloads &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    boolean canPrecache =
                                            (item.isCacheable() && !item.type.isLiveStream());
                                    if (canPrecache) {
                                        activity.audioCacheService.downloadItem(
                                                item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        !(isPlaylistActive && isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(
                                            itemUrl, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // Sync up the cache state with the player
                            if (isPlaylistActive && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                itemUrl, CacheItem.CacheState.STREAMING);
                                        updateList = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                itemUrl, CacheItem.CacheState.PLAYING);
                                        updateList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            itemUrl, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completeness check runs, since there is
                    // no player state to mirror.
                    int itemCount = activity.activePlaylist.size();
                    updateList = false;
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.activePlaylist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.containsItem(itemUrl)
                                    && activity.audioCacheService.getCacheItem(itemUrl).complete
                                    && !(detectChanges && hasCachedFile(activity, itemUrl))) {
                                activity.audioCacheService.setItemComplete(itemUrl, false);
                                updateList = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.activePlaylist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                updateList = false;
            }
            // The boxed flag reaches onPostExecute, which redraws the list only when something
            // changed and the task was not cancelled.
            return new Boolean(updateList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean)result;
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * On connect it takes the service from the binder, refreshes the seek bar, starts the blink if
     * paused, then reconciles playlists. It adopts the service's list when it is the same
     * playlist, hands over the local list when the service has none, and otherwise leaves both
     * lists as they are.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService =
                    (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service starts the blink of the current time.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (activePlaylist != null &&
                    audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (activePlaylist.isSameAs(servicePlaylist)) {
                        // Take over the service's playlist
                        activePlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, hand it ours
                    audioService.setPlaylist(activePlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Try to start playing
                // A service playing or paused on this same playlist is left alone.
                if (autoStart) {
                    // Example: the service paused on another playlist is not stopped and not on
                    // this list, so track 0 starts; paused on this list, nothing starts.
                    if (audioService.isStopped() || !activePlaylist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    autoStart = false;
                }
            }
            // The icons are refreshed even without a playlist, because both modes come from
            // preferences.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each connection points the cache service at this screen's own cache file before it is used.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService =
                    (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio305709_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The service reference is dropped so callers fall back to intents until the next
            // bind.
            cacheServiceBound = false;
            audioCacheService = null;
            cacheLoader = null;
        }
    };
}
