/*
 * Runs one audio playlist screen: it builds or loads a playlist from resource arrays, lists it in
 * a RecyclerView, and drives a bound AudioService through start intents. Playback state comes back
 * as broadcasts to inner receivers, which update the seek bar, time labels, title and play/pause
 * buttons, and a blink timer flashes the current time while paused. A second bound
 * AudioCacheService tracks downloads, and context-menu actions download, cancel, delete, share,
 * show track info or set a track as ringtone, notification or alarm sound after permission steps.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them; shuffle and repeat modes persist in shared preferences.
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

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.CacheItem.CacheState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.AdvanceReason;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.RepeatMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio305537 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * The RequestSet* values serve both as permission request codes and as pendingRequestCode
     * values, and requestStoragePermission and onRequestPermissionsResult switch on them to pick
     * the RingtoneManager type. RequestWriteSettingsPermission is only an activity-result code for
     * the system settings screen, so it must differ from the three sound codes.
     */
    private static final int RequestSetAsRingtone = 1;
    private static final int RequestSetAsNotificationSound = 2;
    private static final int RequestSetAsAlarmSound = 3;
    private static final int RequestWriteSettingsPermission = 50;
    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog path: the spinner is shown
     * first and starts the info fetch, and the info dialog shows the result.
     */
    private static final int DialogTrackInfo = 2;
    private static final int DialogSpinner = 3;
    /**
     * Group ids of context-menu entries; onContextItemSelected switches on the group and reads the
     * playlist position from the item id.
     */
    private static final int ContextMenuRingtone = 1;
    private static final int ContextMenuNotificationSound = 2;
    private static final int ContextMenuAlarmSound = 3;
    private static final int ContextMenuShare = 4;
    private static final int ContextMenuTrackInfo = 6;
    private static final int ContextMenuDownloadAndPlayTrack = 11;
    private static final int ContextMenuDownloadTrack = 12;
    private static final int ContextMenuCancelDownloadTrack = 13;
    private static final int ContextMenuClickToPlay = 14;
    private static final int ContextMenuPlayTrack = 15;
    private static final int ContextMenuPauseTrack = 16;
    private static final int ContextMenuStopTrack = 17;
    private static final int ContextMenuRestartTrack = 18;
    private static final int ContextMenuDeleteDownloadedTrack = 19;

	/**
	 * -1 means not yet resolved; onCreate fills it from ColorResolver only in that case.
	 */
	int accentColor = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and the
     * receiver compares it with the no-track string to decide whether a stop blanks the title.
     */
    private String statusText;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioService service;
	private SeekBar seekBar;
	private TextView titleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoader cacheLoader;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheStateUpdateTask cacheStateTask;
	/**
	 * applyTrackInfo fills the info strings, onPrepareDialog copies them into infoView, and
	 * onSaveInstanceState stores them with the scroll offset so the dialog reappears with the same
	 * content after recreation.
	 */
	private View infoView;
	int infoScrollY;
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	/**
	 * Track whose info is being fetched: set before showDialog(DialogSpinner), read by
	 * onPrepareDialog to start the fetch, and cleared when the result arrives, fails or the
	 * spinner is cancelled.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last item for which no metadata came back; a later info request for a live stream
	 * with the same uri skips the fetch and shows empty metadata at once.
	 */
	volatile String lastBadHtml;
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track picked from the context menu, and setAsSound
     * receives it as its index. Both pending fields are -1 when nothing waits, and every outcome
     * resets them together.
     */
    private int pendingTrackIndex = -1;
	/**
	 * needsSync is true only on a fresh create and is consumed by whichever of setupAdapter or
	 * onServiceConnected first sees both a playlist and a service. startProgress remembers a
	 * refresh animation asked for before the menu item existed, and needRefreshAction decides
	 * whether the refresh item stays in the menu.
	 */
	private boolean needsSync, startProgress, needRefreshAction, playlistExpandable, retainingInstance;
	private MenuItem refreshItem;
    private static boolean firstLaunch = true;
	private static ParentChecker parentChecker = new ParentChecker();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the shown toast instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Both tints start at a fixed default and are replaced in applyToolbarColors; indicators
     * painted before that call keep the default.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true on connection, while bindRequested marks that bindService was
     * called, so onStart does not bind twice and onStop unbinds even when the connection never
     * completed.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * All feature switches are on here; the ringtone entry also needs a phone-capable device when
     * the context menu is built.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareAsAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; dialog work
     * from fetch callbacks goes through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
	/**
	 * True while the info dialog should be visible; its OK and cancel handlers clear it, and
	 * onSaveInstanceState stores it so recreation restores the dialog.
	 */
	boolean showingTrackInfo;

    /**
     * Stopping the blinker can leave the time label in its hidden phase, so the label is forced
     * visible afterwards.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }
    /**
     * The seek bar is looked up again when needed because onStop clears the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
	/**
	 * Both indicators are painted from the persisted modes, not from the playlist fields, so they
	 * always match what the preferences hold.
	 */
	private void refreshIndicators() {
        ShuffleMode sMode = getShuffleMode();
        updateShuffleIndicator(sMode);
        RepeatMode rMode = getRepeatMode();
        updateRepeatIndicator(rMode);
	}
    /**
     * Reports a cached file only when the cache service is bound, the url is non-empty and a file
     * exists at the service's path for it; with no cache service the answer is false.
     */
    private boolean hasCachedFile(String url) {
        boolean cached = false;
        if (cacheService != null) {
            cached = (url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists());
        }
        return cached;
    }
	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If the service
	 * list still matches the activity's old playlist, nothing about the index changes. Otherwise
	 * the service list must be the same playlist as newPlaylist, or the method returns without
	 * replacing anything.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (service != null && newPlaylist != null) {
			Playlist currentPlaylist = service.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service index is -1 or no longer points at the item the service is
                    // playing, the item is searched in the new list, first as the same item and
                    // then by uri. Example: service plays item X whose stale index is 3 while X
                    // now sits at 4, so matchIdx becomes 4.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(currentPlaylist.getItem(index), service.getCurrentItem())) {
                        int matchIdx = -1;
                        AudioItem item = service.getCurrentItem();
                        if (item != null) {
                            matchIdx = newPlaylist.indexOf(item);
                            if (matchIdx == -1) {
                                matchIdx = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        index = matchIdx;
                    }
					// A failed lookup gives -1, which is not a valid index, so the new list then
					// keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						// the current track index may have changed, so restore it from the service
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the rows of the new list show whether the
				// service is playing, paused or stopped.
				newPlaylist.playbackState = service.getState();
			}
			service.setPlaylist(newPlaylist);
			// Every path here that gives the service a playlist also resets startIndex to 0.
			service.startIndex = 0;
		}
	}
	/**
	 * Builds "title (artist, album, year) uri", dropping empty parts and their commas; without a
	 * title only the uri is used. Example: title "A", artist "B", no album, year "Y" and a url
	 * give "A (B, Y) " plus the uri. The result is then wrapped by the listening_to format string,
	 * even when the item is null.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				label = item.title;
				String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                if (item.hasUrl()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				label = item.uri;
			}
		}
		label = getString(R.string.listening_to, label);
		return label;
	}
    /**
     * Stores the request and track, then either asks for storage permission or, when it is already
     * granted, calls setAsSound right away. When the system wants a rationale, a confirm dialog
     * comes first and its OK button sends the request with pendingRequestCode; the answer arrives
     * in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio305537.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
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
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // pendingRequestCode was just set to type, so this picks the sound type for the
            // request; an unknown code does nothing before the pending state is cleared.
            switch (pendingRequestCode) {
                case RequestSetAsRingtone:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RequestSetAsNotificationSound:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RequestSetAsAlarmSound:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
	/**
	 * Metadata counts as present only when it is non-null and not the object returned by
	 * TrackMetadata.empty(); a song title is added under the item title after a blank line. The
	 * stream block holds online status, listener counts and bitrate. Album, artist and year are
	 * always cleared, so onPrepareDialog hides those sections.
	 */
	private void applyTrackInfo(final AudioItem item, TrackMetadata metadata) {
		String newline = System.getProperty("line.separator");
        if (metadata != null && metadata != TrackMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
                infoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                infoTitle = item.title;
            }
            // A non-zero status is shown as online, zero as offline, each line separated by the
            // platform line separator.
            infoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            infoTitle = item.title;
            infoShoutcast = "";
        }
		infoAlbum = "";
		infoArtist = "";
		infoYear = "";
		infoDescription = item.description;
    }
	/**
	 * The task and pending track are cleared at once, while the dialog work is posted to the
	 * handler so it runs on the activity's thread. The spinner is removed before the info dialog
	 * is shown, and the scroll offset is reset so a new dialog opens at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrack = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DialogSpinner);
                applyTrackInfo(item, metadata);
                infoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DialogTrackInfo);
                // Remembering the uri when no metadata came back lets a later request for the same
                // live stream skip the fetch in onPrepareDialog.
                if ((metadata == null || metadata == TrackMetadata.empty()) && isDifferentFromLastBad(item.uri)) {
                    lastBadHtml = item.uri;
                }
            }
        });
    }
    /**
     * SHUFFLE only re-tints the current drawable, while SEQUENTIAL and any other value also reset
     * the icon before applying the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffle) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * The activity list is shuffled first; the service list is shuffled only when its order then
     * differs from the activity list, so a list both share is not shuffled twice. With no activity
     * playlist the service list is always shuffled. The mode is stored under PLAYLIST_MODE in the
     * preferences file that getShuffleMode reads, which makes that file the source of truth.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList = service != null ? service.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null ? ! svcList.hasSameOrder(playlist) : true) {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after already sees
                // the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one icon with the active tint; OFF and any other value fall
     * back to the plain repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeat) {
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * The service gets the mode through its setter, the activity playlist through its field, and
     * the mode is stored under REPEAT_MODE in the file getRepeatMode reads; a message is toasted
     * only when non-empty, so menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
	/**
	 * One listener handles both buttons, so every listener passed here must switch on which; back
	 * or tapping outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
	}
    /**
     * The flag is ANDed with isPlayingPlaylist, so while the service plays another list this
     * screen shows the play button. Exactly one of play and pause is visible whenever both views
     * exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * A null uri never counts as different, so a live item without a uri goes straight to the
     * empty info dialog.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null && ! html.equals(lastBadHtml));
    }
    /**
     * OK opens the system screen that grants write-settings access to this package; the outcome
     * comes back in onActivityResult under RequestWriteSettingsPermission, which continues to the
     * storage step. Cancel, the negative button or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, final int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
						startActivityForResult(intent, RequestWriteSettingsPermission);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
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
    /**
     * Lower-cases "Audio" and adds the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }
    /**
     * Reacts to broadcasts from Audio305537_PlaylistManager about loading, expanding, saving and
     * errors of this screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays this screen's list is decided before playlist is
                // replaced, since afterwards the comparison would be against the new list. It also
                // counts as true when the service has no playlist at all.
                boolean playingPlaylist = false;
                if (service != null) {
                    Playlist svcList = service.getPlaylist();
                    playingPlaylist = (svcList == null || svcList.isSameAs(playlist));
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list takes the persisted modes, goes through applyPlaylist, the
                // adapter and indicators, and is saved back to the playlist file.
                Playlist newPlaylist = Audio305537_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupAdapter();
                    refreshIndicators();
                    savePlaylistFile();
                    if (playingPlaylist) {
                        // the service is playing this playlist, so switch it to the newly loaded one
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    updateSeekBar();
                    // Setting up the new list leaves the blinker alone, so blinking is restarted
                    // when the service is paused on this playlist.
                    if (service != null && isPlayingPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays,
                // which ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without saving here, because expandPlaylist already
                // asks the manager to save after expanding; the refresh animation is stopped in
                // every case.
                boolean playingPlaylist = false;
                if (service != null) {
                    Playlist svcList = service.getPlaylist();
                    playingPlaylist = (svcList == null || svcList.isSameAs(playlist));
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio305537_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupAdapter();
                    refreshIndicators();
                    if (playingPlaylist) {
                        // the service is playing this playlist, so switch it to the newly expanded one
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has a
                    // visible effect, ending the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so events
     * about another list never touch this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    int audioType = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name, so the service must
                    // always send the STATE extra with this action.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the pause button early and resets progress to 0:00 with
                        // the service's now-playing text as title.
                        case Preparing:
                            if (service != null) {
                                setTrackTitle(service.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        // After a stop the title is blanked unless it already shows the no-track
                        // text, which is kept.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows are redrawn so each track's state icon
                    // follows the service.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0, so a broadcast without it rewinds the
                        // bar and label to 0:00.
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A non-empty text is blanked when
                    // the service is stopped and the title is not already the no-track string,
                    // matching the Stopped handling above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (service != null && service.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Only a non-null error message replaces the title; a broadcast without one
                    // leaves the title as it is.
                    String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ignored
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
                // ignored
            }
        }
    }
    /**
     * The seek bar is re-found on each call and enabled only while the service plays this
     * playlist. With a track loaded, the max is the duration, progress and labels come from the
     * service with 0:00 for -1, and progressRunnable is scheduled if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // titleView is null after playTrack or onStop, so the title is refreshed from
                    // the service only then.
                    if (titleView == null) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int pos = service.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call; a user drag seeks the service
                // only while it still plays this list, but the time label always follows the
                // thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = service.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
	/**
	 * The intent carries only the file name; the playlist itself is handed over through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.action.SAVE", null, this, Audio305537_PlaylistManager.class);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305537_playlist.json");
		Audio305537_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
    /**
     * The active tint comes from the swatch color, or with -1 from the toolbar theme's primary
     * color; without a toolbar theme it keeps its previous value. The inactive tint is the theme's
     * secondary color derived from the active one, else equal to it. Transport buttons and time
     * labels take the active tint, and the shuffle and repeat indicators the inactive one until
     * their updaters recolor them.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            // without a swatch color, use the toolbar theme's text color if the "toolbar_theme" attr is available
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            // always use the swatch color for the button tint
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }
    /**
     * Polls the service every 1000 ms and reschedules itself only while the service is playing, so
     * a pause or stop ends the loop and a later updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    // A position of -1 still goes to the bar, while the label shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * index is a playlist position, the value kept in pendingTrackIndex. It requires mounted external
     * storage, a valid index and a non-live track. The work goes to SetRingtoneService together
     * with the playlist folder.
     */
    private void setAsSound(int index, final int type) {
        final String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone needs telephony, while notification and alarm sounds can be
                        // set on any device; without telephony the ringtone request only shows a
                        // toast.
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist folder and the sound type,
                            // and reports back with RINGTONE_SET or ERROR broadcasts.
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(time);
    }
	/**
	 * The playlist cursor moves first so the service starts from the chosen row. The adapter
	 * lookup only checks that the position resolves to an item, and nothing happens without one or
	 * without a service. The start intent carries TRACK_INDEX, and if the connection has dropped
	 * the same intent is used to bind again, with onServiceConnected then refreshing the seek bar.
	 */
	private void playTrack(int trackIndex) {
        final Playlist p = playlist;
        if (p != null) p.setCurrentIndex(trackIndex);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        PlaylistAdapter plAdapter = (PlaylistAdapter)adapter;
		AudioItem item = plAdapter != null ? plAdapter.getItem(trackIndex) : null;
		if (item != null && service != null) {
			service.setPlaylist(playlist);
			service.startIndex = 0;
			service.setAutoPlay(false);
			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar reload the title from the service.
			titleView = null;
			if (! serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(time);
    }
	/**
	 * On connect the service field is set, the seek bar is refreshed, and blinking resumes if the
	 * service is paused. An empty or missing service list receives the activity's playlist; if the
	 * service already holds the same playlist, the activity adopts the service's instance so both
	 * share one object and one current index. A different non-empty list is left alone.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
			service = (AudioService)((ServiceBinder)baseBinder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (service.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			
			// copy the playlist from the activity to the service
			if (playlist != null && service != null) {
				Playlist svcList = service.getPlaylist();
				if (svcList == null || svcList.size() == 0) {
					service.setPlaylist(playlist);
					service.startIndex = 0;
					service.setAutoPlay(false);
				}
				else {
					if (playlist.isSameAs(svcList)) {
                        playlist = svcList;
						service.startIndex = 0;
						service.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcList);
						}
					}
				}
				// First-launch sync plays from track 0 once, then clears the flag so later
				// reconnections do not restart playback. As in setupAdapter, a service playing or paused on
				// this same playlist is left alone.
				if (needsSync) {
					if (service.isStopped() || !playlist.isSameAs(service.getPlaylist())) {
						playTrack(0);
					}
					needsSync = false;
				}
			}
            refreshIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
    /**
     * On connect the cache service switches to this screen's cache database file; on disconnect
     * the loader and service references are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            cacheService = (AudioCacheService)((ServiceBinder)baseBinder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio305537_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
            cacheService = null;
        }
    };
    /**
     * Each tick flips blinkVisible and applies it, so consecutive ticks alternately show and hide
     * the current-time label.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
	/**
	 * Reconciles cache entries for every playlist track with the files on disk and the service's
	 * playback, returning a Boolean telling whether any entry changed. owner must be set before
	 * execute, and the loops stop early once the task is cancelled.
	 */
	final class CacheStateUpdateTask extends AsyncTask {
		Audio305537 owner;
		
		@Override
		protected Object doInBackground(Object... params) {
			boolean dbModified = false;
			if (owner.playlist != null && owner.cacheService != null) {
                final boolean allowDelete = CachePreferences.isCacheEnabled();
                final boolean queueOnSelect = CachePreferences.isAutoDownloadEnabled();
				if (owner.service != null) {
					// current is the service's item only when it plays this playlist, otherwise
					// AudioItem.empty(), so currentTrack can match only on this list.
					final boolean isPlaying = owner.playlist.isSameAs(owner.service.getPlaylist());
					final AudioItem current = isPlaying ? owner.service.getCurrentItem() : AudioItem.empty();
					final int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && ! isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean currentTrack = item.isSameAs(current);
							if (owner.cacheService.containsItem(url)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								// A complete entry is marked incomplete either when caching is
								// disabled, for every such entry, or when caching is enabled but
								// the file is gone. Example: caching on and file present keeps it
								// complete; file deleted flips it.
								if (cacheItem.complete && (! allowDelete || ! owner.hasCachedFile(url))) {
									owner.cacheService.setItemComplete(url, false);
                                    dbModified = true;
								}
								CacheState state = cacheItem.state;
								// With auto-download on, queued entries start downloading if the
								// item is cacheable and not a live stream.
								if (queueOnSelect && state == CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (! item.type.isLiveStream()) {
											owner.cacheService.downloadItem(item.uri, false, false);
										}
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left from earlier playback is
									// reset to STOPPED unless this is the track the service is
									// playing on this list.
									if (! isPlaying || ! currentTrack) {
	                                    // if track was playing, but this is not the current track or we're not
										// currently playing the playlist, then set it as STOPPED
										owner.cacheService.setItemStatus(url, CacheState.STOPPED);
                                        dbModified = true;
									}
								}
							}
							// The current track's status follows the service, streaming or playing
							// while playing and PAUSED while paused; this runs even when the url
							// had no cache entry yet.
							if (isPlaying && currentTrack) {
								if (owner.service.isPlaying()) {
									if (owner.service.isStreaming()) {
										owner.cacheService.setItemStatus(url, CacheState.STREAMING);
                                        dbModified = true;
									}
									else {
										owner.cacheService.setItemStatus(url, CacheState.PLAYING);
                                        dbModified = true;
									}
								}
								else if (owner.service.isPaused()) {
									owner.cacheService.setItemStatus(url, CacheState.PAUSED);
                                    dbModified = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the completeness check runs, and entries that
					// are not complete are skipped.
					final int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && ! isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (owner.cacheService.containsItem(url)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (! cacheItem.complete) {
                                    continue;
                                }
								if (cacheItem != null && cacheItem.complete && (! allowDelete || ! owner.hasCachedFile(url))) {
									owner.cacheService.setItemComplete(url, false);
                                    dbModified = true;
								}
							}
						}
					}
				}
			}
            else if (owner.playlist != null && owner.cacheService == null) {
                // cache service isn't bound yet, so ignore it for now
            }
			return new Boolean(dbModified);
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
            // The adapter is redrawn only when an entry changed and the task was not cancelled in
            // the meantime.
            boolean dbModified = ((Boolean)result).booleanValue();
            if (! isCancelled()) {
                if (dbModified) {
                    if (owner.recycler != null) {
                        RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
		}
	}
    /**
     * True only when both service and playlist exist and the service holds the same playlist.
     */
    private boolean isPlayingPlaylist() {
    	return (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()));
    }
    /**
     * Before Android M write-settings access is granted at install time, so the check counts as
     * passed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
	/**
	 * A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE
	 * disables ringtones.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Before the options menu exists refreshItem is null, so the request is remembered in
	 * startProgress and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		}
		else {
			startProgress = true;
		}
	}
	/**
	 * Clearing startProgress also keeps a later menu creation from restarting the animation.
	 */
	void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgress = false;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RequestWriteSettingsPermission:
			// The result code of the settings screen is not used; write access is checked again
			// directly, and on success the saved request continues to the storage permission step.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Play hands the service this playlist and starts at its current index, or 0 without a
	 * playlist. Pause and stop send the service's own actions.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
            int vId = v.getId();
			if (vId == R.id.play) {
				if (service != null) {
					service.setPlaylist(playlist);
					service.startIndex = 0;
					Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
					playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (vId == R.id.pause) {
                if (service != null) {
					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				}
			}
			else if (vId == R.id.stop) {
                if (service != null) {
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
			}
			else if (vId == R.id.prev) {
				// When the service plays this list, previous and next go to the service; otherwise
				// only the playlist cursor moves and the rows redraw, without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(service.getNextAction(), null, this, service.getClass()));
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
            else if (vId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, treating any non-SEQUENTIAL mode
                // as on.
                ShuffleMode smode = getShuffleMode();
                if (smode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with
                // a toast.
                RepeatMode rMode = getRepeatMode();
                switch (rMode) {
                    case OFF:
                        // switch to single
	                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                    break;
	                case ONE_TRACK:
	                    // switch to all
	                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                    break;
	                case ALL_TRACKS:
	                    // switch to none
	                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	                    break;
	                default:
	                    break;
                }
	        }
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
        // The item id carries the playlist position, because onCreateTrackContextMenu passes the
        // position as the item id, and the group id picks the action. The ContextMenu* constants
        // must therefore stay distinct from each other.
        int index = item.getItemId();
        AudioItem audioItem;
		// An id of -1 carries no track position, so such items go straight to the superclass.
		if (index != -1) {
			switch (item.getGroupId()) {
            case ContextMenuRingtone:
                if (ringtoneEnabled) {
                    // Setting a sound needs write-settings access first and storage permission
                    // second; each step records the request and track so the chain can resume from
                    // a callback.
                    if (canWriteSettings()) {
                        requestStoragePermission(RequestSetAsRingtone, index);
                    }
                    else {
                        requestWriteSettingsPermission(RequestSetAsRingtone, index);
                    }
                }
                break;
            case ContextMenuNotificationSound:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RequestSetAsNotificationSound, index);
                    }
                    else {
                        requestWriteSettingsPermission(RequestSetAsNotificationSound, index);
                    }
                }
                break;
            case ContextMenuAlarmSound:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RequestSetAsAlarmSound, index);
                    }
                    else {
                        requestWriteSettingsPermission(RequestSetAsAlarmSound, index);
                    }
                }
                break;
            case ContextMenuShare:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The share text is the track label from buildTrackLabel; an error
                            // toast replaces the share when the item or playlist is missing.
                            String infoLine = buildTrackLabel(track);
                            if (infoLine.length() == 0) {
                                String name = ColorResolver.resolve(this, accentColor);
                                infoLine = getString(R.string.listening_to, name);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, infoLine);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
				break;
			case ContextMenuTrackInfo:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for DialogSpinner, which
                        // reads pendingTrack.
                        pendingTrack = track;
                        showDialog(DialogSpinner);
                    }
                }
				break;
            case ContextMenuDownloadAndPlayTrack:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Live streams and non-cacheable items are skipped. The bound cache service is
                    // called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                    // cache service.
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case ContextMenuDownloadTrack:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Same as download-and-play, but the third downloadItem argument and the
                    // AUTOPLAY extra are both false.
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, false);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case ContextMenuCancelDownloadTrack:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
			case ContextMenuClickToPlay:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
				break;
			case ContextMenuPlayTrack:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
				break;
			case ContextMenuPauseTrack:
                // Pause and stop act only when the chosen row is the service's current track on
                // this same playlist.
                if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
	            }
	            break;
			case ContextMenuStopTrack:
                if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
	            }
	            break;
			case ContextMenuRestartTrack:
                if (service != null && playlist != null) {
                    boolean changed;
                    // For the current track the service seeks to 0 and the cached size is reset;
                    // for another track only the cached size is reset, which needs the cache
                    // service. The rows redraw only when something changed.
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
	            }
	            break;
            case ContextMenuDeleteDownloadedTrack:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The bound cache service deletes directly; otherwise a DELETE intent
                        // starts the cache service with the uri.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return the superclass result at once instead of reporting the
                // item as handled.
                return super.onContextItemSelected(item);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio305537_activity_title);
		
		// The music controls layout replaces the stub; if inflation yields nothing the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own root id instead of taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			View audioControls = stub.inflate();
			if (audioControls == null) {
			    stub.setVisibility(View.GONE);
			}
		}
        // Every transport and indicator button routes to onClick through this activity.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shufButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shufButton != null) {
            shufButton.setOnClickListener(this);
        }
        ImageButton rpButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (rpButton != null) {
            rpButton.setOnClickListener(this);
        }
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ColorResolver.resolve(this);
		}
		boolean showInfo = false;
		// Restores dialog and title state; showInfo is set when the info dialog was visible or a
		// fetch was still pending, and it feeds the max age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A recreated activity skips the first-launch sync, so a screen rotation never restarts
		// playback.
		needsSync = savedInstanceState == null;
		// When the manager is not busy, an expandable playlist is requested through a LOAD intent
		// and arrives later by broadcast, while a fixed one is built at once from the resource
		// arrays.
		if (! Audio305537_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio305537_track_types, R.array.Audio305537_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day is the max age sent with the LOAD request; 0 is sent while the
				// track-info dialog is being restored.
				long maxAge = ! (showingTrackInfo || showInfo) ? DateUtils.DAY_IN_MILLIS : 0;
				Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.action.LOAD", null, this, Audio305537_PlaylistManager.class);
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305537_playlist.json");
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else {
				// The fixed list is built from the file, title, description and type arrays with
				// the persisted modes, and owned by this class.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio305537/playlist_788346_504518_305537";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio305537_track_files,
						R.array.Audio305537_track_titles,
						R.array.Audio305537_track_descriptions,
						R.array.Audio305537_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = this.getClass().getName();
				Playlist newList = tracksExpander.build();
				playlist = newList;
				setupAdapter();
			}
		}
		else {
			// While the manager is still loading, the playlist arrives later through
			// PLAYLIST_LOADED or PLAYLIST_EXPANDED; a fresh start recomputes whether refresh is
			// offered, and an expansion in progress restarts the animation.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305537_track_types, R.array.Audio305537_track_files);
			}
			if (Audio305537_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
        AdManager.initialize();
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
        // Initial tints come from the theme; onToolbarSwatchReady may recolor the controls later.
        applyToolbarColors(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Cancelling the spinner cancels a running fetch, clears the pending track and removes the
		// dialog, so the next showDialog builds a new one and onPrepareDialog runs again.
		case DialogSpinner:
			ProgressDialog dlg = new ProgressDialog(this);
			dialog = dlg;
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
                        removeDialog(DialogSpinner);
                    }
				}
			});
			break;
		// infoView is inflated with each new dialog and kept in the field for onPrepareDialog;
		// both OK and cancel clear showingTrackInfo so recreation no longer restores it.
		case DialogTrackInfo:
            LayoutInflater inflater = LayoutInflater.from(this);
            infoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
		}
		return dialog;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DialogTrackInfo) {
			// Each section shows its heading, divider and text only when its string is non-empty,
			// and hides all three otherwise; a missing title shows a placeholder instead.
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (infoTitle != null && infoTitle.length() > 0) {
						titleText.setText(infoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved offset is applied in a posted runnable, after the dialog has
						// laid out its text.
						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the saved scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DialogSpinner) {
			final AudioItem item = pendingTrack;
			if (item != null) {
				// A live stream is fetched with StreamTrackInfoTask unless its uri matches the
				// last one without metadata, in which case empty info is shown at once.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingTrack = item;
						StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305537TrackCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					pendingTrack = item;
					TrackInfoListener listener = new Audio305537TrackInfoListener(this, item);
					// Asset tracks are opened relative to the playlist folder. Example: folder "f"
					// and uri "a.mp3" open "f/a.mp3"; a null or empty folder opens the uri alone.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String url = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							String path = folder != null && ! "".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException exc) {
							exc.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						// Other tracks are fetched from their uri by RemoteTrackInfoTask with the
						// same listener.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DialogSpinner);
					}
				});
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is shown as an always-visible action with its own icon, or removed when sharing as
		// an action is off.
		if (shareAsAction) {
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
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and an animation requested
		// before the menu existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the fetch keeps its callback from showing a dialog on a destroyed activity;
		// the blinker stops and the service reference is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		blinker.stop();
		service = null;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
        ShuffleMode shuffle;
        RepeatMode repeat;
		switch (item.getItemId()) {
        // The shuffle entries leave result false, so the superclass also sees them after the mode
        // is set.
        case R.id.shuffle_mode_off:
            shuffle = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffle, null);
            break;
        case R.id.shuffle_mode_on:
            shuffle = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffle, null);
            break;
        // Repeat entries change the mode only when a playlist exists, and report handling only
        // then.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeat = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeat = RepeatMode.OFF;
                setRepeatMode(repeat, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeat = RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, null);
                result = true;
            }
            break;
		case R.id.share:
            String outTitle = "";
            // Prefers the service's now-playing text and current url; otherwise it uses the label
            // of the playlist's current item. Example: text "T" and url "u" give the listening_to
            // text for "T", a space, then "u". An empty result falls back to the activity title.
            if (service != null && service.hasTrack()) {
                String title = service.getNowPlayingText();
                if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                    outTitle = getString(R.string.listening_to, title);
                }
                AudioItem current = service.getCurrentItem();
                if (current != null && current.hasUrl()) {
                    if (outTitle.length() > 0) {
                        outTitle += " ";
                    }
                    outTitle += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                outTitle = buildTrackLabel(playlist.getCurrentItem());
            }
            if (outTitle.length() == 0) {
                String name = getString(R.string.Audio305537_activity_title);
                outTitle = getString(R.string.listening_to, name);
            }
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, outTitle);
			startActivity(shareIntent);
			result = true;
			break;
        case R.id.stop:
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
            result = true;
            break;
		case R.id.goto_current_track:
			// This entry always just reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
      		break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so setupAdapter can scroll back once
			// the expanded list arrives.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted modes, so the menu agrees with the
        // indicators.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffle = getShuffleMode();
                int itemId = (shuffle == ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // OFF is the default entry, and an unlisted repeat value leaves it checked.
                int itemId = R.id.repeat_mode_off;
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}
    /**
     * An empty grantResults is treated like a denial. pendingTrackIndex still holds the track position
     * stored before the request. Pending state is cleared for every request code, including those
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RequestSetAsRingtone:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RequestSetAsNotificationSound:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RequestSetAsAlarmSound:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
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
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise no
		// offset is saved and onCreate defaults to 0. All keys here must match the reads in
		// onCreate.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The default player type is re-read on every start from PodcastPreferences.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is bound with a START action; bindRequested guards against a second
		// bind before the connection arrives.
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound holds whether the bind request was accepted, before the connection itself
			// completes.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and unregistered in onStop, with the null
		// checks pairing the two.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistServiceFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, playlistServiceFilter);
        }
        // A service reference kept from an earlier session lets the seek bar update before the new
        // connection arrives.
        updateSeekBar();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && ! Audio305537_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
		// Unbinding covers both a completed connection and a pending bind request.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
    /**
     * statusText is stored even when the title view is missing, so saved state still keeps the
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * The expander here adds no tracks; the manager fills them from the resource array ids in the
     * intent, saves the result to the playlist file, and announces it with PLAYLIST_EXPANDED. The
     * refresh animation runs until that broadcast or an ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305537_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305537/playlist_788346_504518_305537";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio305537_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305537_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305537_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305537_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305537_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305537_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
	/**
	 * The adapter is created once, and later calls only swap its playlist; the list then scrolls
	 * to the position saved by saveListState.
	 */
	private void setupAdapter() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305537);
				recycler.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// The first-launch sync starts track 0 when the service is stopped, or when it is
			// paused on another playlist; a service playing anything is left alone. Example:
			// paused on this same list gives no restart.
			if (needsSync && playlist != null && service != null) {
				boolean svcMatches = playlist.isSameAs(service.getPlaylist());
				if (service.isStopped() || service.isPaused() && ! svcMatches) {
					playTrack(0);
				}
				needsSync = false;
			}
		}
	}
    /**
     * The persisted name, SEQUENTIAL by default, decides the mode; valueOf throws on an unknown
     * stored name rather than returning null, so the playlist and service are consulted only when
     * no preferences object is available.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (service != null) {
                result = service.getShuffleMode();
            }
            else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }
    /**
     * Same lookup as getShuffleMode, with OFF as the default stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (service != null) {
                result = service.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }
	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so setupAdapter can scroll back to it.
		saveListState();
		retainingInstance = false;
	}
	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when none is; with a playlist, its
			// playback state and current index are stored too, in the activity's own preferences
			// rather than the file that holds the modes.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
            SharedPreferences mainPrefs = getPreferences(Context.MODE_PRIVATE);
            if (mainPrefs != null) {
                SharedPreferences.Editor editor = mainPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound, are ignored.
		if (position >= 0) {
			playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
		}
	}
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position, which onContextItemSelected reads back; the
		// ringtone entry also needs a phone-capable device.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ContextMenuTrackInfo, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
	            menu.add(ContextMenuRingtone, position, Menu.NONE, R.string.audio_context_menu_ringtone);
	        }
			if (notificationEnabled) {
	            menu.add(ContextMenuNotificationSound, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled) {
	            menu.add(ContextMenuAlarmSound, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
	        	menu.add(ContextMenuShare, position, Menu.NONE, R.string.audio_context_menu_share);
	        }
		}
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305537_activity_title);
	}
	@Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // Only a real swatch color tints the controls background; the accent is passed on, where
        // -1 means theme colors.
        if (swatchColor != -1) {
            // tint the music controls background with the swatch color
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected void onUserLeaveHint() {
	}

}
