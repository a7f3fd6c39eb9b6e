/*
 * Drives one audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * hands playback to a bound AudioService, and uses a bound AudioCacheService to track downloaded
 * copies. Buttons, the options menu and row context menus turn into service calls or service
 * intents. Results come back through the two ServiceConnections and through three broadcast
 * receivers that live between onStart and onStop. The activity's playlist and the service's
 * playlist are compared with isSameAs, so most playback controls act on the service only when both
 * hold the same list. Shuffle and repeat modes are stored in a named preferences file, which is
 * read back whenever a mode is needed.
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

import java.io.File;
import java.io.IOException;

public class Audio305726 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Used as the playlistId in both onCreate and expandPlaylist, so the fixed and the expanded
	 * build paths give their playlists the same identity.
	 */
	private final static String PLAYLIST_NAME = "Audio305726/playlist_788346_504518_305726";
			
	private static boolean enabled = true;
	
	/**
	 * Stored in the activity-private preferences from getPreferences, not in PREFS_NAME.
	 * saveListPosition writes it and updateAdapter scrolls back to it.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	
	/**
	 * saveListPosition writes this key together with KEY_CURRENT_TRACK, using the playlist's
	 * playbackState name and its current index.
	 */
	private static final String KEY_PLAYER_STATE = "playerState";
	
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	
	/**
	 * This key and KEY_REPEAT_MODE live in the PREFS_NAME file and hold an enum name().
	 * loadShuffleMode and loadRepeatMode turn it back into a value with valueOf.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * This key and the bundle keys that follow are written in onSaveInstanceState and read in
	 * onCreate, so the track-info dialog, status text and refresh state survive recreation.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	
	private static final String KEY_STATUS_TEXT = "StatusText";
	
	private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
	
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	/**
	 * Ids for the legacy showDialog mechanism. GET_TRACK_INFO_DIALOG_ID is the progress dialog
	 * shown while a lookup runs. TRACK_INFO_DIALOG_ID is the dialog that shows the result.
	 */
	private static final int GET_TRACK_INFO_DIALOG_ID = 3;
	
	private static final int TRACK_INFO_DIALOG_ID = 2;
	
	/**
	 * Tone kinds chosen from the row context menu. requestSetTone passes the kind as the
	 * permission request code, so onRequestPermissionsResult can tell which tone to set.
	 */
	private static final int RINGTONE_TYPE = 1;
	
	private static final int NOTIFICATION_TYPE = 2;
	
	/**
	 * getTypeLabel matches 1, 2 and 4, which are the values of RingtoneManager.TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM that setRingtoneFor hands it.
	 */
	private static final int ALARM_TYPE = 4;
	
	// permission request code used for the alarm sound
	private static final int ALARM_REQUEST = 3;
	
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume the
	 * pending tone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	
	/**
	 * Named preferences file holding the shuffle and repeat modes. It is separate from the
	 * activity-private preferences that hold the list position.
	 */
	private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
	
	/**
	 * Passed to the playlist manager on load, expand and save, so all three work on the same
	 * stored file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio305726_playlist.json";
	
	/**
	 * The cache connection passes this name to switchCache every time the cache service connects.
	 */
	private static final String CACHE_FILENAME = "Audio305726_cache.dat";
	
	/**
	 * Static, so every instance shares one checker. isParentReachable asks it with the "material"
	 * key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Set by onToolbarSwatchReady and painted as the music controls background.
	 */
	private int toolbarColor;
	
	/**
	 * The last text given to setTrackTitle. It is saved in instance state, and the Stopped
	 * handlers compare it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	
	/**
	 * Set when playbackConnection connects and cleared in onDestroy. Nearly every playback path
	 * checks it for null first, because binding finishes asynchronously after onStart.
	 */
	private AudioService audioService;
	
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * Receives bindService's return value in onStart and decides whether onStop unbinds the cache
	 * connection.
	 */
	private boolean cacheBound;
	
	/**
	 * Null outside a live binding. Cache actions then fall back to startService intents that carry
	 * the same request.
	 */
	private AudioCacheService cacheService;
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Cancelled and cleared in onStop so a finished sync cannot redraw a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	
	/**
	 * Scroll offset of the description inside the info dialog. It is reset to 0 for new results
	 * and restored after recreation.
	 */
	int trackInfoScrollY;
	
	/**
	 * Text sections of the track-info dialog. showTrackInfo fills them, onPrepareDialog shows or
	 * hides each section by whether its text is empty, and they are saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while a lookup is pending and is saved as a
	 * Parcelable, so a recreated activity knows one was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup. Cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose lookup returned no metadata. isNewHtml compares against
	 * it, so that stream is not queried again and its title is shown directly.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays say the playlist can be expanded. It turns on the refresh
	 * action, loading through the playlist manager, saving in onStop and the ad refresh in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * True only for a fresh instance. Whichever of updateAdapter or onServiceConnected first sees
	 * both a playlist and a service starts track 0 if needed, then clears it so playback is not
	 * restarted twice.
	 */
	private boolean initialRefresh;
	
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh menu item. It is null before the menu exists or when no refresh is needed, and
	 * startRefresh and stopRefresh expand or collapse it as a spinner.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Remembers a refresh request made before the menu existed. onCreateOptionsMenu replays it
	 * once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while the result dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and a recreated activity reopens the dialog from it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The screen's own playlist. It can be replaced by the service's equal instance in
	 * onServiceConnected, or by the manager's playlist when a load or expansion finishes.
	 */
	private Playlist playlist;
	
	private CacheLoader cacheRequest;
	
	/**
	 * This view and the following ones are looked up lazily and cached. onStop nulls
	 * trackTitleView and seekBar, so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	
	private TextView totalTimeView;
	
	private TextView trackTitleView;
	
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	int fallbackColor = -1;
	
	/**
	 * Tone request waiting for a permission or the write-settings screen, with -1 meaning none.
	 * Every outcome path, whether grant, denial or cancel, resets both values.
	 */
	private int pendingType = -1;
	
	private int pendingPosition = -1;
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused, so a quick run of mode changes replaces the visible message instead of
	 * queueing several.
	 */
	private Toast toast = null;
	
    /**
     * Hold a fixed default until applyTheme runs. themeColor tints the transport controls and
     * active indicators, and accentColor tints inactive indicators.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStop unbinds when either is set, and onStart skips binding while either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These options are all true here. They gate the context-menu entries and the handling of the
	 * matching groups in onContextItemSelected.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 * showTrackInfo depends on this to touch dialogs.
	 */
	private final Handler handler = new Handler();
	
    /**
     * Display rotation captured in onCreate. It stays -1 when no display is available.
     */
    private int lastRotation = -1;
	
	/**
	 * Builds "title (artist, album, year)" from only the non-empty parts, appends the uri for
	 * cacheable items, and uses the uri when there is no title. For example, title "Intro" with
	 * artist "B", no album and year "Y" gives "Intro (B, Y)", and with all three empty it gives
	 * just "Intro".
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		String trackName;
		String trackArtist;
		String trackAlbum;
		String trackYear;
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;

		if (item != null) {
			trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				trackArtist = item.artist;
				trackAlbum = item.album;
				trackYear = item.year;

				hasArtist = !(trackArtist == null || trackArtist.length() == 0);
				hasAlbum = !(trackAlbum == null || trackAlbum.length() == 0);
				hasYear = !(trackYear == null || trackYear.length() == 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = trackName + " (";

					if (hasArtist) {
						nowPlayingText += trackArtist;
						if (hasAlbum) {
							nowPlayingText += ", " + trackAlbum;
						}
						if (hasYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (hasAlbum) {
						nowPlayingText += trackAlbum;
						if (hasYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (hasYear) {
						nowPlayingText += trackYear;
					}
					
					nowPlayingText += ")";
				} else {
					nowPlayingText = trackName;
				}

				// A cacheable item also carries its uri, so the shared text names the source of
				// the track.
				if (item.isCacheable()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				trackName = item.uri;
				if (trackName != null && trackName.length() > 0) {
					nowPlayingText = item.uri;
				} else {
					nowPlayingText = "";
				}
			}
		}
		
		// Every path ends here, including a null item, so the caller always gets the formatted
		// listening_to string, with an empty argument when nothing was found.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
   }

    @Override
    protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Records the request as pending, then checks WRITE_EXTERNAL_STORAGE. Without it, the
     * permission is requested, behind a rationale dialog when the platform asks for one, and the
     * type is the request code. With it, the tone is set immediately. Types 1, 2 and 3 map to the
     * ringtone, notification and alarm RingtoneManager types.
     */
    private void requestSetTone(final int type, final int position) {
		pendingType = type;
		pendingPosition = position;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio305726.this, new String[]
												{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// A refusal clears the pending request, so a later
										// permission result cannot act on stale data.
										pendingType = -1;
										pendingPosition = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case RINGTONE_TYPE:
					setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case NOTIFICATION_TYPE:
					setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case ALARM_REQUEST:
					setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// Cleared here because the direct path gets no callback that would do it.
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Called when a lookup finishes. It clears the task and item first, so onSaveInstanceState
	 * stops recording a pending lookup, then posts the dialog work to the UI thread. With metadata
	 * song title "S" and item title "T", the title becomes T, a blank line, then S.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
		this.trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG_ID);
					
					String lineSeparator = System.getProperty("line.separator");
					
					// Missing metadata, or the empty() marker, shows just the title and hides the
					// stream section. A serverStatus of 0 reads as offline.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = trackItem.title + lineSeparator + lineSeparator
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						trackInfoShoutcast = (metadata.status == 0 ?
								getString(R.string.metadata_status_offline) :
								getString(R.string.metadata_status_online))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked, so onPrepareDialog hides those
					// sections. Only the title, the stream statistics and the description can
					// show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					
					// A new result starts at the top. Only a restored dialog keeps a saved scroll
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG_ID);
					// A live stream that gave no metadata is remembered. onPrepareDialog then
					// shows its title directly instead of starting another lookup.
					if ((metadata == null || metadata == TrackMetadata.empty()) && isNewHtml(trackItem.uri)) {
						lastBadHtml = trackItem.uri;
					}
				}
			});
		}
	}

	/**
	 * Returns false for a null uri or one equal to lastBadHtml, and true otherwise.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Sequential mode gets the shuffle icon tinted with the accent colour. Shuffle mode keeps the
	 * current drawable and switches the tint to the theme colour, so colour alone marks the active
	 * state.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
									.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
									.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, then updates the
	 * indicator, stores the mode name and shows the status message. The service list is shuffled
	 * only when it lacks the local list's order, so after a local shuffle both keep one order
	 * instead of being shuffled independently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist theAudioServicePlaylist = null;
		if (audioService != null) {
			theAudioServicePlaylist = audioService.getPlaylist();
		}
		if (theAudioServicePlaylist != null) {
			theAudioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !theAudioServicePlaylist.hasSameOrder(playlist)) {
					theAudioServicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The stored preference is what the screen reads back: onClick and
				// onPrepareOptionsMenu call loadShuffleMode instead of asking a playlist.
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the accent colour. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the theme colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(
				R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
									.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
									.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.themeColor,
							PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
									.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(
							this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.themeColor,
							PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
									.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode even when it holds another playlist. The local playlist and the
	 * stored preference are updated afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing with back or an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Callers pass whether playback is running. The pause button shows only when playback runs on
	 * this screen's own playlist, otherwise the play button shows. For example, a service playing
	 * some other list leaves play visible here.
	 */
	private void setPlayPauseVisible(boolean playVisible) {
		boolean showingPlaylist;

		showingPlaylist = playVisible && isPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service and a non-empty uri whose mapped file exists on disk.
	 */
	private boolean isCachedFileAvailable(String fromUri) {
		return cacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(cacheService.getFilePath(fromUri)).exists();
	}

	/**
	 * Used on API 23 and later when the app lacks the write-settings grant. The package: data uri
	 * opens the system page for this app, and the result returns to onActivityResult under
	 * WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingType = type;
		pendingPosition = position;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current
	 * track selected when the service already plays an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's list neither matches the current local list nor is the same as
				// the incoming one, the method returns without touching the service, leaving the
				// service's playlist in place.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item. Otherwise the item is found in the new list by identity, then
					// by uri. For example, a stale service index 5 with the current item at
					// position 2 of the new list gives index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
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
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, which saveListPosition later
				// records.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The grant is read back with canWriteSettings rather than from resultCode. On success the
		// request goes through requestSetTone, which may still ask for the storage permission.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestSetTone(pendingType, pendingPosition);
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
	 * The main gate for service control. It is true only when both exist and the service's
	 * playlist isSameAs the local one.
	 */
	private boolean isPlaylistActive() {
		boolean active = false;
		
		if (audioService != null && playlist != null) {
			active = playlist.isSameAs(audioService.getPlaylist());
		}
		
		return active;
	}
	
	/**
	 * Before API 23 there is no runtime write-settings check, so the answer is true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}
	
	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE gives false, which
	 * hides the ringtone entry and refuses ringtone requests.
	 */
	private boolean hasPhone() {
		boolean hasPhone = true;
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		
		return hasPhone;
	}

	@Override
    protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305726_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewStub musicController = null;
		boolean isNewInstance;
		boolean restoringTrackInfo = false;
		
		setToolbarTitle(R.string.Audio305726_activity_title);
		
		// Inflates the music controls into the layout before any button lookups. NO_ID keeps the
		// inflated views' own ids, so the findViewById calls below can reach the buttons.
		musicController = (ViewStub) findViewById(R.id.music_controls);
		if (musicController != null) {
			musicController.setLayoutResource(R.layout.music_controls);
			musicController.setInflatedId(View.NO_ID);
			if (musicController.inflate() == null) {
				musicController.setVisibility(View.GONE);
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
		
		ImageButton shuffleButton = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton) findViewById(
				R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

	    // The layout must contain the recycler, since it is used without a null check. Fixed size
	    // tells RecyclerView that content changes do not resize the view.
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);

	    recyclerView.setHasFixedSize(true);

	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
	    // -1 marks the value as unset. It is then passed to ColorResolver.resolve to build the fallback
	    // share text.
	    if (fallbackColor == -1) {
	    	fallbackColor = ColorResolver.resolve(this);
	    }
	    
	    // restore the state saved by onSaveInstanceState
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean(
	    			KEY_SHOWING_TRACK_INFO);
	    	lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
		    trackInfoItem = (AudioItem) savedInstanceState.getParcelable(
	    	        KEY_GETTING_TRACK_INFO);
		    // A pending lookup or an open dialog counts as restoring track info. That sets the
		    // playlist load's max age below to 0 instead of one day.
		    restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
		    trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
		    trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
		    trackInfoArtist = savedInstanceState.getString(
		    		KEY_TRACK_INFO_ARTIST);
		    trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
		    trackInfoShoutcast = savedInstanceState.getString(
		    		KEY_TRACK_INFO_SHOUTCAST);
		    trackInfoDescription = savedInstanceState.getString(
		    		KEY_TRACK_INFO_DESCRIPTION);
		    trackInfoScrollY = savedInstanceState.getInt(
		    		KEY_TRACK_INFO_SCROLL_Y, 0);
	    	statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
	    	if (statusText != null) {
	    		setTrackTitle(statusText);
	    	}
	    	startProgressWhenReady = savedInstanceState.getBoolean(
	    			KEY_START_PROGRESS);
	    	needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
	    	playlistExpandable = savedInstanceState.getBoolean(
	    			KEY_PLAYLIST_IS_EXPANDABLE);
	    }
	    
		// Only a fresh launch may autoplay. A rotation restores state and must not restart
		// playback.
		isNewInstance = savedInstanceState == null;
		initialRefresh = isNewInstance;

		// When no load is already running, the playlist source is chosen here. An expandable list
		// is requested from the manager service, which answers with a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast. A fixed list is built at once from the resource arrays.
		if (!Audio305726_PlaylistManager.isLoading(this)) {
			
			// find out whether the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio305726_track_types, R.array.Audio305726_track_files);
			
			// if the playlist is expandable, load the saved and/or cached version
			if (playlistExpandable) {
				
				// we need a refresh option
				needRefreshAction = true;
				
				long maxAge = 0L;
				
				// accept a cached playlist up to a day old unless track info is being restored
				if (!showingTrackInfo && !restoringTrackInfo) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}

				Intent intent = new Intent(
	        			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.action.LOAD",
	        			null, Audio305726.this, Audio305726_PlaylistManager.class);
	            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
	            		PLAYLIST_FILENAME);
	            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
	            		maxAge);
		        startService(intent);
			} else {
		    	// The four resource arrays describe the tracks by matching index: files, titles,
		    	// descriptions and types.
		    	Playlist.PlaylistExpander expander =
		    			new Playlist.PlaylistExpander(this);
		    	expander.playlistId = PLAYLIST_NAME;
		    	Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio305726_track_files,
		    			R.array.Audio305726_track_titles,
		    			R.array.Audio305726_track_descriptions,
		    			R.array.Audio305726_track_types);
		    	tracks.source = Playlist.PlaylistSource.AUTOMATIC;
		    	tracks.shuffleMode = loadShuffleMode();
		    	tracks.repeatMode = loadRepeatMode();
		    	tracks.ownerClassName = getClass().getName();
		    	// The modes come from preferences, so a fixed list starts with the last choices
		    	// the user made.
		    	playlist = tracks.build();
				
				updateAdapter();
			}
		} else {
			// A load is already running, for example after recreation during a load. Only the
			// flags are recomputed for a fresh instance, and the list arrives through the pending
			// broadcast.
			if (isNewInstance) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio305726_track_types, R.array.Audio305726_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// a playlist expansion is running, so show the refresh progress
			if (Audio305726_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}
		
		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		
		AdManager.initialize();
		
	    // remember the current display rotation
        Display display = ((WindowManager) getSystemService(
        	WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
	        lastRotation = display.getRotation();
        }
	        
		// The -1 argument makes applyTheme resolve colours from the toolbar theme attribute.
		applyTheme(-1);
	}

	/**
	 * Share is forced to an always-visible action. Refresh is kept only when needed, and a
	 * progress request made before the menu existed is replayed now that refreshItem is set.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

    	menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    	if (showShareMenu) {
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
	        if (startProgressWhenReady) {
	        	startRefresh();
	        }
		} else {
			refreshItem = null;
        	menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	/**
	 * Runs each time the menu opens and ticks the submenu entries from the stored modes. An
	 * unrecognised repeat mode ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu sortSubMenu = shuffleMenu.getSubMenu();
			if (sortSubMenu != null) {
				int menuItemId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :  R.id.shuffle_mode_on;
				
				MenuItem sortItem = sortSubMenu.findItem(menuItemId);
				if (sortItem != null) {
					sortItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				int menuItemId;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
						
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
						
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				
				MenuItem repeatItem = repeatSubMenu.findItem(menuItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

    	boolean handled = false;

		switch(item.getItemId()) {

        	// When the service is prepared, the share text is its now-playing text; the no_track
        	// placeholder counts as empty. A remote item's uri is appended, and an empty result
        	// falls back to the screen title.
        	case R.id.share:
	        	String textToShare = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 &&
							!trackName.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, trackName);
					}
			   		AudioItem currentItem = audioService.getCurrentItem();
			   		if (currentItem != null && currentItem.isCacheable()) {
			   			if (textToShare.length() > 0) {
			   				textToShare += " ";
			   			}
		   				textToShare += currentItem.uri;
			   		}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					textToShare = getNowPlayingText(playlist.getCurrentItem());
				}
	        	if (textToShare.length() == 0) {
	        		textToShare = getString(R.string.listening_to, getString(R.string.Audio305726_activity_title));
	        	}

	        	Intent shareIntent = new Intent(Intent.ACTION_SEND);

	        	shareIntent.setType("text/plain");

	        	shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

	        	startActivity(shareIntent);

			handled = true;
			break;

			case R.id.refresh:
				// Saves the scroll position first, then asks the manager to rebuild the playlist
				// and turns on the spinner.
				saveListPosition();
				expandPlaylist();
	            getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// The shuffle cases leave handled false, so the superclass still sees these items
			// after the mode changes.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as an intent to the service's own class rather than as a direct
					// call.
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int menuId;
		
		// The item id is the playlist position and the group id selects the action.
		// onCreateTrackContextMenu adds groups 1 to 4 and 6 with the row position as id; an id of -1
		// goes to the superclass.
		menuId = item.getItemId();
		if (menuId != -1) {
			switch (item.getGroupId()) {
				case 1:
					// On API 23 and later the write-settings grant comes first through
					// requestWriteSettings. requestSetTone then handles the storage permission.
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							requestSetTone(RINGTONE_TYPE, menuId);
						} else {
							requestWriteSettings(RINGTONE_TYPE, menuId);
						}
					}
					break;
					
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestSetTone(NOTIFICATION_TYPE, menuId);
						} else {
							requestWriteSettings(NOTIFICATION_TYPE, menuId);
						}
					}
					break;
					
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestSetTone(ALARM_REQUEST, menuId);
						} else {
							requestWriteSettings(ALARM_REQUEST, menuId);
						}
					}
					break;

				case 4:
					if (showShareOption) {
						Intent shareIntent = null;
						AudioItem audioItem;

						if (playlist != null) {
							audioItem = playlist.getItem(menuId);
							if (audioItem != null) {
								String textToShare = getNowPlayingText(audioItem);
								// Falls back to text built from fallbackColor when the item's
								// share text is empty.
								if (textToShare.length() == 0) {
									textToShare = getString(R.string.listening_to,
											ColorResolver.resolve(this, fallbackColor));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT,
										textToShare);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuId);

						if (audioItem != null) {
							audioItem.type.isLiveStream();
							
							// trackInfoItem must be set before showDialog, because onPrepareDialog
							// reads it to choose the lookup task. A null value makes the progress
							// dialog remove itself.
							trackInfoItem = audioItem;
							showDialog(GET_TRACK_INFO_DIALOG_ID);
						}
					}
					break;

				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuId);
						
						// Groups 11 and 12 download cacheable items that are not live streams. The
						// third argument matches the AUTOPLAY extra of the fallback intent, true
						// for 11 and false for 12, and the intent is used when no cache service is
						// bound.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent(
		                			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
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
					
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuId);
						
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent(
		                			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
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
					
				case 13:
					// Cancelling needs a bound cache service. Without one this case does nothing
					// and still reports the item handled.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(menuId);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
					
				case 14:
					// Groups 14 and 15 both play the selected row.
					playTrackAt(menuId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
					
				case 15:
					playTrackAt(menuId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
					
				case 16: {
					boolean playThisItem = false;
					
					// Groups 16 and 17 pause or stop only when the row is the current track of the
					// playlist the service is playing. Any other row is ignored.
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist())) {
						playThisItem = playlist.isCurrentIndex(menuId);
					}
					
					if (playThisItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
					}
					break;

				case 17: {
					boolean playThisItem = false;
					
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist())) {
						playThisItem = playlist.isCurrentIndex(menuId);
					}
						
					if (playThisItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
					}
					break;
					
				case 18: {
					if (audioService != null && playlist != null) {
						boolean notifyDataSetChanged = false;
						boolean playThisItem = false;
						
						if (playlist.isSameAs(audioService.getPlaylist())) {
							playThisItem = playlist.isCurrentIndex(menuId);
						}
						
						// The current track is sought back to 0 and its cache size reset. For
						// other rows only the size is reset, and only with a bound cache. The list
						// redraws when anything changed.
						if (playThisItem) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (cacheService != null) {
								cacheService.setItemSize(
										playlist.getUri(menuId), 0);
							}
							notifyDataSetChanged = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemSize(
										playlist.getUri(menuId), 0);
								notifyDataSetChanged = true;
							}
						}
						if (notifyDataSetChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					}
					break;
					
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuId);

						if (audioItem != null) {
							// Deletes the cached copy directly when the cache is bound, or else
							// through a DELETE intent to the cache service.
							String fromUri = audioItem.uri;
							if (cacheService != null) {
								cacheService.deleteItem(fromUri);
							} else {
								Intent intent = new Intent(
			                			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
			                			null, getApplicationContext(), AudioCacheService.class);
			                		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
			                				fromUri);
			                        startService(intent);
							}
						}
					}
					break;
					
				default:
					return super.onContextItemSelected(item);
			}
			// Any listed group returns true, even when its guard skipped the action.
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
    	return "Audio".toLowerCase() + "_event";
    }
    
	/**
	 * Maps RingtoneManager types 1, 2 and 4 to labels for error toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label;
		
		switch (type) {
			case RINGTONE_TYPE:
				label = getString(R.string.ringtone);
				break;
			case NOTIFICATION_TYPE:
				label = getString(R.string.notification_sound);
				break;
			case ALARM_TYPE:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
		
		return label;
	}

	@Override public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			// Play hands the local playlist to the service and starts at its current index, or at
			// 0 when there is no playlist. The PLAYER_TYPE extra is fixed at 0.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
							0);
					startService(intent);
		            getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list, previous and next go to the service. Otherwise
				// only the local cursor moves, and a redraw moves the highlighted row without
				// starting playback.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting from the stored
				// mode rather than from a playlist.
				Playlist.RepeatMode currentRepeatMode =
						loadRepeatMode();
				switch(currentRepeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;
					}
						
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
								getString(R.string.repeating_all_songs));
						break;
					}
						
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, 
								getString(R.string.repeat_is_off));
						break;
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle based on the stored mode.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			}
		}
	}

	/**
	 * Moves the local cursor, then reads the row from the adapter, and a null item stops the
	 * request. It hands the playlist to the service and starts playback at that index. If not yet
	 * bound, it binds with the same intent. trackTitleView is nulled so updateControls sets the
	 * title again.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		// cast is safe because only PlaylistAdapter instances are
		// stored in recyclerView
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
					position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
                bindService(intent,
                		playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updateControls();
            }			
		}
	}

	/**
	 * Publishes a playlist holding only id, source, modes and owner through the manager's static
	 * setter, then starts EXPAND with the resource ids of the four arrays and saving turned on.
	 * The rebuilt list returns through PLAYLIST_EXPANDED, and the spinner runs until stopRefresh.
	 */
	private void expandPlaylist() {
       	Intent intent = new Intent(
       			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.action.EXPAND",
       			null, getApplicationContext(), Audio305726_PlaylistManager.class);
      	
    	Playlist.PlaylistExpander expander =
    			new Playlist.PlaylistExpander(this);
    	expander.playlistId = PLAYLIST_NAME;
    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
    	expander.shuffleMode = loadShuffleMode();
    	expander.repeatMode = loadRepeatMode();
    	expander.ownerClassName = getClass().getName();
    	Audio305726_PlaylistManager.setCurrentPlaylist(expander.build());
    	
       	intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
       			R.array.Audio305726_track_files);
       	intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
       			R.array.Audio305726_track_titles);
       	intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
       			R.array.Audio305726_track_descriptions);
       	intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
       			R.array.Audio305726_track_types);
       	intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
       			PLAYLIST_FILENAME);
       	intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
       			true);
       	startService(intent);
		startRefresh();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * saved scroll position.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {

		    if (recyclerView.getAdapter() == null) {

		        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
		        		playlist, R.layout.audio_list_row_audio305726));
		    } else {
			    // cast is safe because only PlaylistAdapter instances are
			    // stored in recyclerView
			    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			    if (adapter != null) {
				    adapter.setPlaylist(playlist);
			    }
		    }
		    
		    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		    if (prefs != null) {
			    int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			    if (layoutManager != null) {
				    layoutManager.scrollToPosition(listIndex);
			    }
		    }
		    
			if (initialRefresh && playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				// Operator precedence reads this as stopped, or paused on a different playlist.
				// For example, a service paused on another list starts track 0 here, while one
				// paused on this list or playing anything is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
					playTrackAt(0);
				}
				
				initialRefresh = false;
			}
		}
    }

    /**
     * The pending item is saved only when a lookup is running. The dialog's scroll offset is read
     * live from its view.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    // save non-restartable task state
	    if (trackInfoItem != null) {
	    	outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
	    }
	    
	    outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
	    
	    // save the track info dialog state
	    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
	    	View scrollView = trackInfoView.findViewById(
	    			R.id.scrollview);
	    	if (scrollView != null) {
	    		trackInfoScrollY = scrollView.getScrollY();
	    		outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
	    	}
	    }
	    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
	    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
	    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
	    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
	    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
	    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
	    
	    // save the refresh and progress state for restoring to the toolbar action later
	    outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
	    outState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
	    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
	    
	    outState.putString(KEY_STATUS_TEXT, statusText);
    }
	 
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		
		// flag to know we are retaining the activity across orientation changes
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The legacy dialog mechanism caches each dialog until removeDialog. The info dialog's OK and
	 * cancel handlers clear showingTrackInfo so a recreated activity does not reopen it.
	 */
	@Override protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    
	    switch(id) {
	    	case TRACK_INFO_DIALOG_ID:
            	LayoutInflater inflater = LayoutInflater.from(this);
        		trackInfoView = inflater.inflate(
        		        R.layout.audio_track_info, null);
        	    dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    	    			@Override public void onClick(DialogInterface dialog, int button) {
	    	    				showingTrackInfo = false;
	    	    			}
	    	    		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	    			@Override public void onCancel(DialogInterface dialog) {
	    	    				showingTrackInfo = false;
	    	    			}
	    	    		}).create();
	    	    break;

	    	case GET_TRACK_INFO_DIALOG_ID:
	    	    ProgressDialog progressDialog = new ProgressDialog(this);
	    	    progressDialog.setMessage(getString(
	    	    		R.string.getting_track_info));
	    	    progressDialog.setIndeterminate(true);
	    	    progressDialog.setOnCancelListener(
	    	    		new DialogInterface.OnCancelListener() {
	    			    
	    			    @Override public void onCancel(DialogInterface dialog) {
	    			    	// Cancelling the progress dialog also cancels the running task and
	    			    	// forgets the item. removeDialog ensures the next lookup gets a new
	    			    	// dialog.
	    			    	if (trackInfoTask != null) {
	    			    		trackInfoTask.cancel(true);
	    			    		trackInfoTask = null;
	    			    		trackInfoItem = null;
	    			    		Audio305726.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
	    			    	}
	    			    }
	    	    });
	    	    dialog = progressDialog;
	    	    break;

	        default:
	            dialog = super.onCreateDialog(id);
	    }
	    
	    return dialog;
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
	    	case TRACK_INFO_DIALOG_ID:
	    		// Each section and its heading and divider show only when its text is non-empty.
	    		// The title falls back to the track_has_no_title string.
	    		if (showingTrackInfo && trackInfoView != null) {
		    		TextView textView = (TextView) trackInfoView.findViewById(
		    				R.id.title_text);
		    		if (textView != null) {
			    		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				    		textView.setText(trackInfoTitle);
			    		} else {
				    		textView.setText(R.string.track_has_no_title);
			    		}
		    		}
		    		
		    		View artistHeading = trackInfoView.findViewById(
		    				R.id.artist_heading);
		    		View artistLine = trackInfoView.findViewById(
		    				R.id.artist_line);
		    		textView = (TextView) trackInfoView.findViewById(
		    				R.id.artist_text);
		    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    			if (artistHeading != null) {
		    				artistHeading.setVisibility(View.VISIBLE);
		    			}
		    			if (artistLine != null) {
		    				artistLine.setVisibility(View.VISIBLE);
		    			}
		    			if (textView != null) {
				    		textView.setText(trackInfoArtist);
					    	textView.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (artistHeading != null) {
		    				artistHeading.setVisibility(View.GONE);
		    			}
		    			if (artistLine != null) {
		    				artistLine.setVisibility(View.GONE);
		    			}
		    			if (textView != null) {
					    	textView.setVisibility(View.GONE);
		    			}
		    		}

		    		View albumHeading = trackInfoView.findViewById(
		    				R.id.album_heading);
		    		View albumLine = trackInfoView.findViewById(
		    				R.id.album_line);
		    		textView = (TextView) trackInfoView.findViewById(
		    				R.id.album_text);
		    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    			if (albumHeading != null) {
		    				albumHeading.setVisibility(View.VISIBLE);
		    			}
		    			if (albumLine != null) {
		    				albumLine.setVisibility(View.VISIBLE);
		    			}
		    			if (textView != null) {
				    		textView.setText(trackInfoAlbum);
					    	textView.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (albumHeading != null) {
		    				albumHeading.setVisibility(View.GONE);
		    			}
		    			if (albumLine != null) {
		    				albumLine.setVisibility(View.GONE);
		    			}
		    			if (textView != null) {
					    	textView.setVisibility(View.GONE);
		    			}
		    		}

		    		View yearHeading = trackInfoView.findViewById(
		    				R.id.year_heading);
		    		View yearLine = trackInfoView.findViewById(
		    				R.id.year_line);
		    		textView = (TextView) trackInfoView.findViewById(
		    				R.id.year_text);
		    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    			if (yearHeading != null) {
		    				yearHeading.setVisibility(View.VISIBLE);
		    			}
		    			if (yearLine != null) {
		    				yearLine.setVisibility(View.VISIBLE);
		    			}
		    			if (textView != null) {
				    		textView.setText(trackInfoYear);
					    	textView.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (yearHeading != null) {
		    				yearHeading.setVisibility(View.GONE);
		    			}
		    			if (yearLine != null) {
		    				yearLine.setVisibility(View.GONE);
		    			}
		    			if (textView != null) {
					    	textView.setVisibility(View.GONE);
		    			}
		    		}

		    		View shoutcastHeading = trackInfoView.findViewById(
		    				R.id.shoutcast_heading);
		    		View shoutcastLine = trackInfoView.findViewById(
		    				R.id.shoutcast_line);
		    		textView = (TextView) trackInfoView.findViewById(
		    				R.id.shoutcast_text);
		    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    			if (shoutcastHeading != null) {
		    				shoutcastHeading.setVisibility(View.VISIBLE);
		    			}
		    			if (shoutcastLine != null) {
		    				shoutcastLine.setVisibility(View.VISIBLE);
		    			}
		    			if (textView != null) {
		    				textView.setText(trackInfoShoutcast);
					    	textView.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (shoutcastHeading != null) {
		    				shoutcastHeading.setVisibility(View.GONE);
		    			}
		    			if (shoutcastLine != null) {
		    				shoutcastLine.setVisibility(View.GONE);
		    			}
		    			if (textView != null) {
					    	textView.setVisibility(View.GONE);
		    			}
		    		}

		    		View descriptionHeading = trackInfoView.findViewById(
		    				R.id.description_heading);
		    		View descriptionLine = trackInfoView.findViewById(
		    				R.id.description_line);
		    		textView = (TextView) trackInfoView.findViewById(
		    				R.id.description_text);
		    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    			if (descriptionHeading != null) {
			    			descriptionHeading.setVisibility(View.VISIBLE);
		    			}
		    			if (descriptionLine != null) {
				    		descriptionLine.setVisibility(View.VISIBLE);
		    			}
		    			if (textView != null) {
					    	textView.setText(trackInfoDescription);
					    	textView.setVisibility(View.VISIBLE);
			    			
					    	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
					    			R.id.scrollview);
					    	// Posted so the scroll is applied after the dialog has laid out its
					    	// text. Scrolling before layout would have no effect.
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
		    			if (descriptionHeading != null) {
			    			descriptionHeading.setVisibility(View.GONE);
		    			}
		    			if (descriptionLine != null) {
				    		descriptionLine.setVisibility(View.GONE);
		    			}
		    			if (textView != null) {
					    	textView.setVisibility(View.GONE);
		    			}
		    		}
		    	}
	    	    break;

	    	case GET_TRACK_INFO_DIALOG_ID: {
	    		final AudioItem item = trackInfoItem;
	    		if (item != null) {
		    		// A live stream is queried only if it has not already failed, otherwise its
		    		// title is shown directly. Other items use the asset task or the remote task.
		    		if (item.type.isLiveStream()) {
		    			if (isNewHtml(item.uri)) {
		    				trackInfoItem = item;
		    				
		    				StreamTrackInfoTask remoteTrackInfoTask =
		    						new StreamTrackInfoTask(new Audio305726TrackCallback(this, item));
		    		    	trackInfoTask = remoteTrackInfoTask;
		    				remoteTrackInfoTask.execute(new String[] {item.uri});

		    			} else {
		    				showTrackInfo(item, TrackMetadata.empty());
		    			}
		    		} else {
		    			trackInfoItem = item;
		    			
		    			TrackInfoListener trackInfoTaskListener = new Audio305726TrackInfoListener(this, item);
		    			
		    			if (item.isAsset()) {
		    				AssetTrackInfoTask assetTrackInfoTask =
		    						new AssetTrackInfoTask(trackInfoTaskListener);
		    				trackInfoTask = assetTrackInfoTask;
			    			
			    			try {
			    				// Asset paths are prefixed with the playlist folder when it is
			    				// set. For example, folder "f" and uri "a.mp3" give "f/a.mp3", and
			    				// an empty folder leaves "a.mp3".
			    				String assetName = item.uri;
			    				String folder = playlist != null ? playlist.folder : null;
			    				String assetPath = folder != null && !"".equals(folder)
			    						? folder + "/" + assetName : assetName;
			    				
				    			assetTrackInfoTask.execute(new AssetFileDescriptor[] {
				    					getAssets().openFd(assetPath)});
			    			} catch (IOException ex) {
			    				// If openFd fails, the lookup state is cleared and the dialog
			    				// removal and error toast are posted, because this dialog is still
			    				// being prepared at this point.
			    				ex.printStackTrace();

			    				trackInfoTask = null;
			    				trackInfoItem = null;

			    				if (handler != null) {
			    					handler.post(new Runnable() {
			    						@Override public void run() {
			    							removeDialog(GET_TRACK_INFO_DIALOG_ID);
			    							Toast.makeText(Audio305726.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			    						}
			    					});
			    				}
			    			}
		    			} else {
		    				RemoteTrackInfoTask fileTrackInfoTask =
		    						new RemoteTrackInfoTask(trackInfoTaskListener);
		    				trackInfoTask = fileTrackInfoTask;
		    				fileTrackInfoTask.execute(new String[] {item.uri});
		    			}
		    			
		    		}
	    		} else {
    				// With no item there is nothing to look up. The removal is posted instead of
    				// done while the dialog is being prepared.
    				if (handler != null) {
    					handler.post(new Runnable() {
    						@Override public void run() {
    							removeDialog(GET_TRACK_INFO_DIALOG_ID);
    						}
    					});
	    		    }
	    		}
	    		break;
	    	}
	    }
	}

	/**
	 * Binds the audio service with its START action, binds the cache service, and registers
	 * receivers for playback, ringtone and playlist broadcasts. The null checks register each
	 * receiver at most once per start and stop cycle.
	 */
	@Override protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	Intent intent = new Intent(
        			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
        			null, this, AudioService.class);
        	intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
        			0);
            bindService(intent,
            		playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
            		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
		    	registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
            		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
		    	registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
            		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
		    	registerReceiver(playlistReceiver, filter);
            }
        }
        
        updateControls();
	}
	
    /**
     * Takes the service from the binder and refreshes the controls, starting the blink when the
     * service is paused. An empty service receives this screen's playlist without autoplay. An
     * equal playlist is adopted as the shared instance, so service-side index changes show in the
     * adapter.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
			
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist theAudioServicePlaylist =
						audioService.getPlaylist();
				
				if (theAudioServicePlaylist == null ||
						theAudioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(theAudioServicePlaylist)) {
						playlist = theAudioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(theAudioServicePlaylist);
						}
					}
				}
				
				// On a fresh instance, track 0 is started on first connection and initialRefresh
				// is cleared, so updateAdapter does not autoplay a second time.
				// As in updateAdapter, a service playing or paused on this same playlist is left alone.
				if (initialRefresh) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					initialRefresh = false;
				}
			}
			
	        updateIndicators();
        }

        // Only the flag is cleared. The audioService field keeps its last value until onDestroy.
        @Override public void onServiceDisconnected(ComponentName name) {
        	serviceBound = false;
        }
    };

	/**
	 * Reconciles cache entries with files on disk and with playback. A completed entry whose file
	 * is missing, or any completed entry while the cache is disabled, becomes incomplete. Queued
	 * items are downloaded again when auto-download is on. PLAYING or STREAMING entries that are
	 * no longer current become STOPPED, and the current item gets PLAYING, STREAMING or PAUSED.
	 * The result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio305726 activity;
		
		@Override protected final Object doInBackground(Object[] params) {
			boolean cacheListDirty;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean validCacheFilePaths = CachePreferences.isCacheEnabled();
				boolean autoDownloadCacheFiles = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is used as the current
					// one, so no row matches it.
					AudioItem currentAudioItem = currentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					cacheListDirty = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
							if (activity.cacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.
										getCacheItem(fromUri);

								// a completed item whose file cannot be found is no longer complete
								if (cacheItem.complete && !(validCacheFilePaths
										&& activity.isCachedFileAvailable(fromUri))) {
									activity.cacheService.setItemComplete(fromUri, false);
									cacheListDirty = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								
								if (autoDownloadCacheFiles &&
										cacheState == CacheItem.CacheState.QUEUED) {
									// restart the downloading of queued items
									if (item.isCacheable() &&
											!item.type.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!currentPlaylist || !isCurrentAudioItem)) {
									// stop items that are no longer being played
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									cacheListDirty = true;
								}
							}
							// Writes the current item's live status, STREAMING or PLAYING while
							// playing and PAUSED while paused, whether or not the cache already
							// held an entry for it.
							if (currentPlaylist && isCurrentAudioItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
										cacheListDirty = true;
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
										cacheListDirty = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									cacheListDirty = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file check runs, and playback states
					// are left unchanged.
					int size = activity.playlist.size();
					cacheListDirty = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.containsItem(fromUri)
									&& activity.cacheService.getCacheItem(fromUri).complete
									&& !(validCacheFilePaths && activity.isCachedFileAvailable(fromUri))) {
								activity.cacheService.setItemComplete(fromUri, false);
								cacheListDirty = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService theCacheService =
							activity.cacheService;
				}
				cacheListDirty = false;
			}
			
			return new Boolean(cacheListDirty);
		}
		
		@Override protected final void onCancelled() {
		}
		
		@Override protected final void onPostExecute(Object result) {
			Boolean cacheListChanged = (Boolean) result;
			// A cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && cacheListChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Negative positions, such as RecyclerView's -1 NO_POSITION, are ignored.
	 */
	@Override public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds entries only for a valid position, and the item id is the position. The info entry
	 * needs a real item, and the ringtone entry also needs phone hardware.
	 */
	@Override public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Uses the refresh item's expanded action view as a spinner. Without the item, the request is
	 * kept in startProgressWhenReady.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Always clears the pending flag, so a spinner that was queued is not shown later.
	 */
	void stopRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override protected void onResume() {
		super.onResume();
		
	}

	/**
	 * Saves the list position on every pause, so a return to this screen scrolls back to it.
	 */
	@Override protected void onPause() {
		super.onPause();
		
		saveListPosition();

		retainingInstance = false;
	}
	
    /**
     * Each connection selects this screen's cache store with switchCache. A disconnect clears the
     * service reference, so cache actions fall back to intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            
			cacheService.switchCache(CACHE_FILENAME);
        }

        @Override public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	cacheService = null;
        	
        	cacheRequest = null;
        }
    };

	/**
	 * The seek bar is enabled only while the service plays this list. Max is the duration, and a
	 * position or duration of -1 shows 0:00. While playing, progressUpdater is scheduled one
	 * second out, and the listener is reattached on every call.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int audioServiceProgress = audioService.getPosition();
					if (audioServiceProgress != -1) {
						seekBar.setProgress(audioServiceProgress);
						setCurrentTime(TimeFormatter.format(
								audioServiceProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int audioDuration = audioService.getDuration();
					if (audioDuration != -1) {
						setTotalTime(TimeFormatter.format(audioDuration));
					} else {
						setTotalTime("0:00");
					}
	
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override public void onStopTrackingTouch(final SeekBar seekBar) {
					   
					}
					
					@Override public void onStartTrackingTouch(final SeekBar seekBar) {
					   
					}
					
					@Override public void onProgressChanged(final SeekBar seekBar,
							final int progress, final boolean fromUser) {
						// A drag seeks only when this list is the active one, but the time label
						// follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
	
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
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
	 * An argument of -1 resolves themeColor from the toolbar theme attribute, and any other value
	 * is used as the colour. accentColor is the theme's secondary colour, defaulting to
	 * themeColor, or themeColor itself when the attribute is missing.
	 */
	private void applyTheme(int newToolbarColor) {
		if (newToolbarColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			themeColor = newToolbarColor;
		}

		accentColor = themeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					themeColor);
		}
		
		// Transport buttons and time labels take themeColor, and the shuffle and repeat indicators
		// take accentColor.
		ImageView color = (ImageView) findViewById(R.id.play);
		if (color != null) {
			color.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		color = (ImageView) findViewById(R.id.pause);
		if (color != null) {
			color.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		color = (ImageView) findViewById(R.id.prev);
		if (color != null) {
			color.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		color = (ImageView) findViewById(R.id.next);
		if (color != null) {
			color.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		color = (ImageView) findViewById(
				R.id.indicator_shuffle);
		if (color != null) {
			color.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		color = (ImageView) findViewById(R.id.indicator_repeat);
		if (color != null) {
			color.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected void onToolbarSwatchReady(int color, int toolbarTheme) {
		// A colour of -1 leaves the controls background unchanged but still reapplies the theme.
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(
					R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyTheme(toolbarTheme);
	}

	@Override protected void onStop() {
		super.onStop();
		
		// Saves an expandable playlist unless the manager is already saving. This runs first,
		// while the playlist is still in place.
		if (playlistExpandable && !Audio305726_PlaylistManager.isSaving(this)) {
			savePlaylistState();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A connection that is still binding is unbound too, because bindService was already
		// called for it.
		if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        
        if (audioReceiver != null) {
        	unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
        // Cached views are dropped so the next start looks them up again. The blink stops, and
        // onServiceConnected restarts it when playback is paused.
        trackTitleView = null;
        seekBar = null;
        
        // onServiceConnected starts the blinking again after the next bind when playback is paused.
        stopBlinking();
        
        stopRefresh();
	}

	/**
	 * statusText is recorded even when the view is missing, so the text survives through instance
	 * state.
	 */
	private void setTrackTitle(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}
	
	/**
	 * Toggles the current-time label's visibility on each tick. It runs only while playback is
	 * paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
	 * Posts itself again every second while the service reports playing, and the chain ends at the
	 * first tick where it is not.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int audioServiceProgress = audioService.getPosition();
					
					if (audioServiceProgress != -1) {
						seekBar.setProgress(audioServiceProgress);
						setCurrentTime(TimeFormatter.format(
								audioServiceProgress));
					} else {
						seekBar.setProgress(audioServiceProgress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Does nothing until currentTimeView is known. Otherwise it forces the label visible, so a
		// blink stopped in the hidden phase does not leave it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
        if (seekBar == null) {
        	seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
        	seekBar.setProgress(0);
        }
		setCurrentTime("0:00");
	}

	/**
	 * Both indicators follow the stored modes, not the current playlist.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// The request code is the tone type from requestSetTone, and the row comes from
		// pendingPosition. Every result, granted or not, clears the pending request afterwards.
		switch (requestCode) {
			case RINGTONE_TYPE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPosition,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case NOTIFICATION_TYPE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPosition,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case ALARM_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPosition,
							RingtoneManager.TYPE_ALARM);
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
	 * Needs mounted external storage, a valid row, a track that is not a live stream, and phone
	 * hardware for ringtones. It then starts SetRingtoneService with the item, the playlist folder
	 * and the RingtoneManager type. Comparing with RINGTONE_TYPE works because both values are 1.
	 */
	private void setRingtoneFor(int position, int type) {
		// check for existence and writability of external storage
		String state = Environment.getExternalStorageState();
		
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			
			// do not set tone if external storage unavailable
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)),
							Toast.LENGTH_LONG).show();
		} else {
			AudioItem audioItem;
			
			if (playlist != null) {
				audioItem = null;
				
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
		            if (!audioItem.type.isLiveStream()) {
						if (hasPhone() || type != RINGTONE_TYPE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
		            } else {
						Toast.makeText(this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeLabel(type)),
										Toast.LENGTH_LONG).show();
		            }

				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Refreshes ads on restart only for expandable playlists.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	/**
	 * Cancels any lookup and drops the service reference, so late callbacks find no task or
	 * service.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
		trackInfoItem = null;

		audioService = null;
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
    	
    }
    
	/**
	 * Applies manager results. LOADED and EXPANDED adopt the manager's playlist with the stored
	 * modes and sync it to the service, and LOADED also saves it. NOT_LOADED starts an expansion.
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			final String intentAction;
			boolean allowReplay;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String playlistStatusString;
			
			intentAction = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction)) {
				
				// save the current track, repeat mode, and shuffle mode state
				allowReplay = true;
				// Checked against the old playlist before it is replaced. Replay is refused when
				// there is no service, or when the service holds a non-null list that differs. A
				// service with a null list allows replay.
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					allowReplay = false;
				}
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				
				// now set up the playlist and play the track
		    	Playlist thePlaylist =
		    			Audio305726_PlaylistManager.getCurrentPlaylist();
		    	
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
			        updateIndicators();
			        
			        // Persists the loaded list at once, so the stored file carries the current
			        // modes.
			        savePlaylistState();

			        if (allowReplay) {
			        	audioService.setPlaylist(playlist);
			        	audioService.startIndex = 0;
			        }
			        
					updateControls();
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction)) {
				// immediately expand the playlist
				expandPlaylist();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction)) {
				
				// save the current track, repeat mode, and shuffle mode state
				allowReplay = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					allowReplay = false;
				}
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				
				// now set up the playlist
		    	Playlist thePlaylist =
		    			Audio305726_PlaylistManager.getCurrentPlaylist();
		    	
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
			        updateIndicators();
			        
			        if (allowReplay) {
			        	audioService.setPlaylist(playlist);
			        	audioService.startIndex = 0;
			        }
				}

				stopRefresh();
				
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.ERROR"
					.equals(intentAction)) {
				playlistStatusString = intent.getStringExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					// The status extra holds a PlaylistStatus constant name. Only ERROR_EXPANDING
					// affects this screen.
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						
						default:
							break;
					}
				}
			}
		}
		
	}

	/**
	 * The playlist must be published through the static setter before the SAVE intent starts,
	 * because the manager saves whatever that setter holds.
	 */
	private void savePlaylistState() {
    	Intent intent = new Intent(
    			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.action.SAVE",
    			null, Audio305726.this, Audio305726_PlaylistManager.class);
       	intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
       			PLAYLIST_FILENAME);
        Audio305726_PlaylistManager.setCurrentPlaylist(playlist);
       	startService(intent);
	}
	
	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist. State changes
	 * toggle play and pause, blinking and the seek bar. Position and text broadcasts update their
	 * views, and errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			final String intentAction;
			
			intentAction = intent.getAction();
			
			if (!isPlaylistActive()) {
				return;
			}
			
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED"
					.equals(intentAction)) {
				final String stateValue = intent.getStringExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
				intent.getIntExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
        		
				// The STATE extra is a PlaybackState constant name.
				switch (AudioService.PlaybackState.valueOf(
						stateValue)) {
				
					case Preparing: {
	        			if (audioService != null) {
		        			setTrackTitle(audioService.getNowPlayingText());
	        			}
	        			setPlayPauseVisible(true);
	        			stopBlinking();
	        			if (seekBar != null) {
		        			seekBar.setProgress(0);
	        			}
	        			setCurrentTime("0:00");
						break;
					}
				
					// Stopping blanks the title unless it already shows no_track.
					case Stopped: {
						resetSeekBar();
		    	        setPlayPauseVisible(false);
		    	        stopBlinking();
        				if (statusText != null && !statusText.
        						equals(getString(R.string.no_track))) {
	    	        		setTrackTitle("");
        				}
						break;
					}
				
		            case Playing: {
						updateControls();
	    	        	setPlayPauseVisible(true);
	    	        	stopBlinking();
						break;
					}
				
					case Paused: {
	        			setPlayPauseVisible(false);
	        			startBlinking();
						break;
					}
				
					default:
						break;
				}

    			// Every state change redraws the rows, so the highlighted track follows playback.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED"
					.equals(intentAction)) {
				if (seekBar != null) {
					final int progress = intent.getIntExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(intentAction)) {
				String newText = intent.getStringExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
	
				// Empty text becomes no_track. A real title that arrives while the service is
				// stopped is blanked, matching the Stopped handling.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() ==
								AudioService.PlaybackState.Stopped &&
								statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						newText = "";
				}
				setTrackTitle(newText);
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR"
					.equals(intentAction)) {
				String errorMessage = intent.getStringExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * Records the first fully visible row, or 0 when none is, together with the playlist's
	 * playback state and current index.
	 */
	private void saveListPosition() {
	    if (layoutManager != null) {
	        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
	        
	        if (position == RecyclerView.NO_POSITION) {
	    	    position = 0;
	        }
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
		        SharedPreferences.Editor editor = prefs.edit();
		        if (editor != null) {
				    editor.putInt(KEY_LIST_INDEX, position);
				    if (playlist != null) {
				    	editor.putString(KEY_PLAYER_STATE,
				    			playlist.playbackState.name());
					    editor.putInt(KEY_CURRENT_TRACK,
					    		playlist.getCurrentIndex());
				    }
				    editor.commit();
		        }
	        }
	    }
	}
    
    /**
     * Reads the stored enum name, defaulting to OFF when none is saved. If getSharedPreferences
     * returns null, the mode comes from the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					KEY_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
   }
    
    /**
     * Same lookup as loadRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = null;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					KEY_PLAYLIST_MODE,
						Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
    }

}
