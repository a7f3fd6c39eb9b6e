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
 * The activity is its own click listener for the control buttons, the adapter's row-click listener
 * and the adapter's context-menu source, which is why refreshPlaylistView passes this three times
 * when it builds the PlaylistAdapter.
 */
public class Audio305555 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only user and always asks about "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// A value used to remember the activity's current theme index.
	int themeIndex = -1;
	/**
	 * True when the resource arrays describe a playlist that must be expanded; it decides whether
	 * onCreate asks the playlist manager to load a JSON file, whether onStop saves that file and
	 * whether onRestart refreshes ads. Saved and restored with the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only when onCreate gets no saved state; whichever of onServiceConnected or
	 * refreshPlaylistView first sees both a playlist and a bound service decides whether to start
	 * track 0, then clears it.
	 */
	private boolean initialLoad;

	/**
	 * The refresh action item, held only while needRefreshAction is true; null before the options
	 * menu is built, which is why startRefreshSpin may have to defer.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean needRefreshAction;
	/**
	 * A spin request that arrived before the menu existed; onCreateOptionsMenu replays it,
	 * stopRefreshSpin clears it, and it is saved across recreation so a spin survives rotation.
	 */
	private boolean startProgressWhenReady;
	private int toolbarColor;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart registers
	 * only when the field is null, and onStop unregisters and nulls it, so a second onStart never
	 * registers twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop; while running, its background loop checks isCancelled
	 * before each track.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated view of the track-info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;

	private TextView currentTimeText;
	private TextView totalTimeText;

	private TextView trackTitleText;

	// Using the Support Library version.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private String statusText;

	/**
	 * -1 means no operation is waiting. The code and the track position survive the rationale
	 * dialog, the system settings screen and the runtime permission prompt, and every end of that
	 * chain resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	/**
	 * The same value serves as the runtime permission request code and as the pending operation
	 * code, so onRequestPermissionsResult and requestStorageForSound can switch on it directly.
	 */
	private final int REQUEST_RINGTONE_PERMISSION = 1;
	private final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private final int REQUEST_ALARM_PERMISSION = 3;

	/**
	 * Used only with startActivityForResult for the write-settings screen, and kept apart from the
	 * 1 to 3 permission codes so onActivityResult can tell it from them.
	 */
	private final int REQUEST_WRITE_SETTINGS = 50;

	// Playback properties
	private PlayerType playerType = PlayerType.STREAM;

	// Current track info
	boolean showingTrackInfo;
	/**
	 * These trackInfo fields are the content of dialog 2; showTrackInfo fills them,
	 * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
	 * recreation so a visible dialog comes back with the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched while progress dialog 3 is up; it is saved in the
	 * instance state so a recreated activity can restart the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, held so cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The uri of the last live stream whose metadata came back empty; isDifferentFromLast compares
	 * against it so the same stream is not fetched again. Volatile so a write made on one thread
	 * is seen on another.
	 */
	volatile String lastBadHtml;

	private boolean retainingInstance;

	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Default tints until applyToolbarTheme replaces them; activeTint colours the buttons and
	 * texts, and inactiveTint the shuffle and repeat indicators when those modes are off.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	// Context menu and action bar options.
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private int displayRotation = -1;

	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called; onStart checks both so a bind still pending is not repeated, and
	 * onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Connection for the player service. On connect it shares or hands over the playlist, sets up
	 * the seek bar and the blink, may start the first track, and refreshes the shuffle and repeat
	 * icons.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Unwraps the binder into the service instance; every later call on audioService goes
			// straight to that object rather than through intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			// The seek bar could not be set up without the service, so it is done here once the
			// service arrives.
			setupSeekBar();

			// A service that is already paused gets the blinking time label at once, without
			// waiting for a state broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			// See if the service has a playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with a non-empty playlist that isSameAs ours keeps its own instance,
				// which this activity and the adapter then adopt so both follow the service's
				// current index and state; a service with no playlist or an empty one is given
				// ours instead. A service playing some other non-empty playlist is left untouched
				// here.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Yup! Use it!
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Get the adapter from the recycler view, which should
						// already have been set.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Nope!
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// initialLoad is true only when the activity was created without saved state. It
				// is cleared after the first play so a rebind or rotation does not restart at
				// track 0. refreshPlaylistView clears the same flag, so only one of the two paths
				// plays track 0. As in refreshPlaylistView, a service playing or paused on this same playlist
				// is left alone.
				if (initialLoad) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					initialLoad = false;
				}
			}

			// Icons are drawn from the stored preferences, not from the service, so they match
			// what the menus show.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still points at the old instance until
			// onDestroy nulls it.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Connection for the download cache service; the reference is valid only between connect and
	 * disconnect or onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheBound = true;

			// Each playlist screen keeps its cache records in its own file, so the service is
			// switched to this screen's file on every connect.
			cacheService.switchCache("Audio305555_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping cacheService makes the context-menu cache actions fall back to sending
			// intents to AudioCacheService.
			cacheBound = false;
			activeTask = null;
			cacheService = null;
		}
	};

	/**
	 * Phase of the blink: each tick shows the label if this is true and hides it if false, then
	 * flips it.
	 */
	private boolean blinkOn = false;
	private CacheLoader activeTask;
	/**
	 * Blinks the current-time label while paused; the Preparing, Stopped and Playing broadcasts
	 * stop it and force the label visible, so it never stays hidden after the blink ends.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second to move the seek bar and time label while a track plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int seekPos = audioService.getPosition();
				// -1 means the service has no position to report; the bar is set to -1 and the
				// label shows 0:00.
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(
							seekPos));
				} else {
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// The runnable re-posts itself only while the service is playing, so the loop
					// ends by itself on pause or stop; setupSeekBar starts it again.
					seekBar.postDelayed(progressUpdater, 1000); // 1 second
				}
			}
		}
	};
	
	/**
	 * Builds share text as "title (details)" followed by the uri when the item has one, then wraps
	 * it in the listening_to string. Details are album, artist and year in that order, joined by
	 * ", " and skipping empty ones; for example title T, no album, artist A and year Y gives "T
	 * (A, Y)". With no title the text is the uri alone, or empty when there is none.
	 */
	private String describeTrack(AudioItem item) {
		String desc = "";
		 
		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				// Parentheses are added only when at least one of the three fields is non-empty,
				// so a bare title never ends up with "()".
				boolean hasArtistAlbumOrYear = 
						(album != null && album.length() > 0) ||
						(artist != null && artist.length() > 0) ||
						(year != null && year.length() > 0);
				
				if (hasArtistAlbumOrYear) {
					String start = title + " (";
					String end = "";

					if (album != null && album.length() > 0) {
						end = album;
						
						if (artist != null && artist.length() > 0) {
							end += ", " + artist;
						}
						
						if (year != null && year.length() > 0) {
							end += ", " + year;
						}
					} else if (artist != null && artist.length() > 0) {
						end = artist;
						
						if (year != null && year.length() > 0) {
							end += ", " + year;
						}
					} else if (year != null && year.length() > 0) {
						// end is still empty here, so this leaves end equal to the year, giving "T
						// (Y)".
						end += year;
					}

					desc = start + end + ")";
				} else {
					desc = title;
				}
				
				// The uri is appended only in the titled branch; the untitled branch below already
				// uses the uri as the whole description.
				if (item.hasUrl()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					
					desc += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					desc = item.uri;
				} 
			}
		}
		
		// The description is passed as the format argument of listening_to, so an empty
		// description still yields that string's fixed text.
		return getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.listening_to, desc);
	}
	
	/**
	 * Last step before a sound is set: it stores the pending code and track, then either asks for
	 * WRITE_EXTERNAL_STORAGE (first showing a rationale if the user refused before) or, when the
	 * permission is already held, calls setAsSound at once and clears the pending values.
	 */
	private void requestStorageForSound(int requestCode, int arg) {
		// Save request code and argument for when the permission result arrives.
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		
		// Three outcomes: rationale dialog, direct system prompt, or immediate action. The first
		// two finish later in onRequestPermissionsResult, which reads pendingRequestArg for the
		// track.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission yet.
	
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// User has previously turned down request, so explain why we need the permission.
				showPermissionDialog(
						getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog,
									int which) {
								
								// The same listener is attached to both buttons by
								// showPermissionDialog, so which is the only way to tell OK from
								// Cancel.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request permission!
									ActivityCompat.requestPermissions(
											Audio305555.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
	
									break;
									
								// The missing break is deliberate: Cancel and any other button
								// clear the pending values like the default case.
								case DialogInterface.BUTTON_NEGATIVE: 
									// Cancel button; fall through to default and clear pending data.
								default: 
									// Clear pending data.
									pendingRequestCode = -1;
									pendingRequestArg = -1;
									
									break;
								}
							}
							
						}, 
						
						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								// Clear pending data.
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
				});
			} else {
				// Request that permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// We already have storage permission, so do whatever we were in the middle of.
			switch (requestCode) {
			// Each permission code maps to one RingtoneManager type, which setAsSound checks and
			// passes on to SetRingtoneService.
			case REQUEST_RINGTONE_PERMISSION:
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_PERMISSION:
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				// Nothing to do; fall through.
			}
			
			// Clear pending data.
			pendingRequestCode = -1;
			// Cleared only on this synchronous path; the prompt paths leave the values in place
			// for the result callback.
			pendingRequestArg = -1;
		}
	}

	/**
	 * Called when a track-info fetch completes, possibly off the main thread, so it clears the
	 * pending fetch and posts the UI work to the handler created with the activity. The posted
	 * code closes progress dialog 3, fills the trackInfo fields from the item and the metadata,
	 * and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			// A null handler would skip the dialog entirely; the field is final and set at
			// construction, so the guard does not fire while the activity exists.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the progress dialog.
					Audio305555.this.removeDialog(3);

					// No metadata, or the shared empty instance, means only the item title is
					// shown; an empty shoutcast string makes onPrepareDialog hide that whole
					// section.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// The platform line separator puts each statistic on its own line in the
						// dialog.
						String endl = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + endl + endl + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status picks the online string and zero picks offline; then
						// come current and unique listeners, peak, maximum and bitrate, each on a
						// new line.
						trackInfoShoutcast = (metadata.status != 0 ? 
								getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_status_online) : 
									getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_status_offline)) +
							endl + getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
							endl + getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_peak_listeners, metadata.peakListeners) +
							endl + getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_max_listeners, metadata.maxListeners) +
							endl + getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_bitrate, metadata.bitrate);
					}

					// Artist, album and year are always cleared here, so those sections are always
					// hidden in dialogs built through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					// A new dialog starts at the top of its text; only a restored dialog reuses
					// the saved scroll offset.
					trackInfoScrollY = 0;

					Audio305555.this.showingTrackInfo = true;
					Audio305555.this.showDialog(2);

					// A live stream that returned nothing is remembered, so asking again for the
					// same uri goes straight to an empty dialog in onPrepareDialog without another
					// fetch.
					if ((metadata == null || metadata == TrackMetadata.empty()) && Audio305555.this.isDifferentFromLast(item.uri)) {
						Audio305555.this.lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Null or empty text shows nothing; otherwise the one cached Toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The Toast is created once with empty text and only has its text replaced afterwards.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Always returns "audio_event": "Audio" lowercased plus the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Moves the playlist cursor to trackNum, then, only when the adapter has an item there and the
	 * service is bound, hands the playlist to the service and starts it with a play intent
	 * carrying the index. The intent goes through startService so playback keeps running after
	 * this activity unbinds. recyclerView must already be set, which onCreate does.
	 */
	private void playTrackAt(int trackNum) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNum);
		}

		// Again, using support version.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is looked up through the adapter rather than the playlist, so with no adapter
		// yet nothing plays even though the cursor has already moved.
		AudioItem item = adapter != null ? adapter.getItem(trackNum) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// The action string comes from the service itself, so the same code works for
				// whichever subclass the bound instance is.
				Intent serviceIntent = new Intent(audioService.getPlayAction());
				serviceIntent.setClass(this, audioService.getClass());
				serviceIntent.putExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackNum);
				startService(serviceIntent);

				// Dropping the cached title view makes setupSeekBar fetch it again and refill it
				// with the service's now-playing text.
				trackTitleText = null;

				// A started but unbound service is also bound here, so this screen gets its
				// connection callbacks.
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, playbackConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					setupSeekBar();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to write the playlist to its JSON file; the playlist
	 * itself is handed over through setCurrentPlaylist and only the file name travels in the
	 * intent.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.action.SAVE");
		saveIntent.setClass(this, Audio305555_PlaylistManager.class);
		saveIntent
				.putExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
						"Audio305555_playlist.json");

		// Must run before startService so the manager finds this playlist when it handles the SAVE
		// action.
		Audio305555_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards. It builds a playlist with the id, modes and owner but without adding tracks,
	 * unlike the non-expandable path in onCreate, and the result comes back as a PLAYLIST_EXPANDED
	 * or ERROR broadcast.
	 */
	private void expandPlaylistFromFile() {
		Intent expandIntent = new Intent(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.action.EXPAND");
		expandIntent.setClass(getApplicationContext(),
				Audio305555_PlaylistManager.class);

		// This id is also used in onCreate, so both build paths produce playlists with the same
		// identity.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio305555/playlist_788346_504518_305555";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;

		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The built playlist becomes the manager's current one before the request goes out, since
		// the manager works on that object.
		Playlist p = expander.build();
		Audio305555_PlaylistManager.setCurrentPlaylist(p);

		expandIntent
				.putExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
						com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305555_track_files);
		expandIntent
				.putExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
						com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305555_track_titles);
		expandIntent
				.putExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305555_track_descriptions);
		expandIntent
				.putExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305555_track_types);
		expandIntent
				.putExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
						"Audio305555_playlist.json");
		// With SAVE_AFTER_EXPANDING true the manager saves the file itself, which is why the
		// PLAYLIST_EXPANDED branch does not call savePlaylistFile.
		expandIntent
				.putExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);

		startService(expandIntent);

		// The refresh item spins until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
		startRefreshSpin();
	}

	/**
	 * Writes the list scroll position and, when there is a playlist, its playback state and
	 * current index into this activity's own preferences; refreshPlaylistView reads listIndex
	 * back.
	 */
	private void savePlaybackState() {
		// Save the list position and the playback state.
		if (layoutManager != null) {
			// The first fully visible row is used so a restore does not land on a half-hidden row.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", pos);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns or the refresh expansion starts.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Puts the current playlist into the list, building the adapter the first time and swapping
	 * its playlist afterwards, restores the saved scroll position, and on the first load may start
	 * track 0.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once per activity; later calls only swap in the new playlist
			// so the list is not rebuilt.
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.layout.audio_list_row_audio305555));
				} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// listIndex defaults to 0, so a first visit starts at the top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int pos = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}

			// && binds tighter than ||, so track 0 starts when the service is stopped, or when it
			// is paused on a different playlist. For example, a service paused on this same
			// playlist, or playing any playlist, is left alone.
			if (initialLoad && playlist != null && audioService != null) {
				boolean areSame = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !areSame) {
					playTrackAt(0);
				}

				initialLoad = false;
			}
		}
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid track, a track that is not
	 * a live stream, and phone hardware when the type is a ringtone; each failure ends with a long
	 * toast. When all pass, SetRingtoneService is started with the item, the playlist folder and
	 * the type. type must be one of the three RingtoneManager types, or getSoundTypeLabel throws
	 * while building a failure message.
	 */
	private void setAsSound(int trackNum, int type) {
		// First, make sure we have external storage. Yes, we need to write to it.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackNum) ? 
						playlist.getItem(trackNum) : null;

				if (item != null) {
					// Live streams have no fixed file to copy, so they are refused for every sound
					// type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_set_live_stream,
								getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service works from the extras alone: the parcelled item, the
						// playlist's folder and the sound type.
						Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);

						setRingtoneIntent
										.putExtra(
												"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
												item);
						setRingtoneIntent
										.putExtra(
												"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
												playlist.folder);
						setRingtoneIntent
										.putExtra(
												"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
												type);

						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this,
							com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Expands the refresh item's action view as the busy indicator, or, when the menu is not built
	 * yet, sets a flag that onCreateOptionsMenu acts on.
	 */
	private void startRefreshSpin() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Defer this until the menu item has been created.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred flag, even without a menu item, so a spin requested before the
	 * menu existed is not replayed later.
	 */
	void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * True only when the service is bound, this screen has a playlist and the service's playlist
	 * isSameAs it. Receivers, buttons and seeking all check this so another screen's playback is
	 * not shown or controlled from here.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded playlist replaces the current
	 * one, a missing file triggers a full expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced: the service takes the new playlist only if
				// it had none or was holding this screen's old one, so playback of another
				// screen's playlist continues undisturbed.
				boolean applyToService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// The stored preferences override whatever modes the loaded file held.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// The manager hands the playlist over through its static holder; null leaves the
				// current playlist in place and nothing else happens.
				Playlist loadedPlaylist = Audio305555_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing first copies the service's current track and state into the new
					// playlist, so the list shows the right row as current when it refreshes.
					Audio305555.this.syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// The freshly loaded playlist is saved again through the manager straight
					// after loading.
					savePlaylistFile();

					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					setupSeekBar();

					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {	
				// No usable file, for example missing or older than the maximum age, so the
				// playlist is rebuilt from the resource arrays.
				expandPlaylistFromFile();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same as the loaded case except that nothing is saved here, since the expansion
				// was asked to save itself; the spinner stops even when no playlist came back.
				boolean applyToService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio305555_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio305555.this.syncPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stopped here unconditionally so the spinner never outlives the expansion
				// request.
				stopRefreshSpin();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Everything's okay; nothing to do.
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status travels as an enum name; without the extra nothing happens.
				String statusCode = intent
						.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// Enum.valueOf throws IllegalArgumentException for a name PlaylistStatus does
					// not declare.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusCode);

					// Only an expansion error has a visible effect: it stops the spinner that
					// expandPlaylistFromFile started.
					switch (status) {
					case ERROR_EXPANDING:
						// Stop the refresh spinning.
						stopRefreshSpin();
						break;

					default:
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for communicating with the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the player service's broadcasts into the controls; the whole body is skipped
		 * unless the service is playing this screen's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only handle broadcasts if the service is playing our own playlist.
			if (isServicePlayingPlaylist()) {
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED"
						.equals(action)) {
					String playbackState = intent
							.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					int requestedPlayerType = intent
							.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
									0);
					// Enum.valueOf throws on a missing or unknown STATE extra, so every
					// STATE_CHANGED broadcast must carry a valid PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(playbackState);

					switch (state) {
					// Preparing already shows the pause button and the new title and resets the
					// bar to zero, so the controls react before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						if (blinkTask != null && currentTimeText != null) {
							blinkTask.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						break;

					// onStop nulls the cached seekBar, so it is looked up again here to reset it.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkTask != null && currentTimeText != null) {
							blinkTask.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}

						// The title is cleared on stop unless it currently shows the no_track
						// text, which is kept so the user still sees that message.
						if (statusText != null
								&& !statusText
										.equals(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track))) {
							setTrackTitleText("");
						}

						break;

					// setupSeekBar reads the new duration and restarts the once-a-second progress
					// loop.
					case Playing:
						setupSeekBar();

						updatePlayPauseButtons(true);

						if (blinkTask != null && currentTimeText != null) {
							blinkTask.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}

						break;

					// The progress loop stops by itself because the service is no longer playing;
					// the blink signals the paused state instead.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTask != null) {
							blinkTask.start();
						}

						break;

					default:
					}

					// Refresh everything. Not efficient, but the best way to do
					// it.
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();

					// Every row is redrawn after any state change, so the row markers for playing,
					// paused and stopped follow the service.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// Seek positions pushed by the service move the bar and the label even between
					// polling ticks.
					if (seekBar != null) {
						int seekPos = intent
								.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(seekPos);

						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					// Null or empty now-playing text shows the no_track string. Non-empty text is
					// blanked while the service is stopped, unless the title currently shows
					// no_track.
					String nowPlayingText = intent
							.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText
									.equals(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track))) {
						nowPlayingText = "";
					}

					setTrackTitleText(nowPlayingText);
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR"
						.equals(action)) {
					// A non-null error message replaces the title text; a missing one leaves the
					// title unchanged.
					String errorMessage = intent
							.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Reconciles the cache records with the files on storage and with the player's state on a
	 * background thread, returning whether any record changed so onPostExecute can redraw the
	 * list. activity must be assigned before execute, since doInBackground reads all its state
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * The owning activity, reached directly from the background thread for its playlist and
		 * services.
		 */
		Audio305555 activity;

		/**
		 * Two walks over the playlist: with a bound player it also fixes download queue and
		 * play-state marks, and without one it only checks file completeness. Both stop early once
		 * the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object... items) {
			boolean cacheChanged = false;

			// With no playlist or no cache service the task does nothing and reports no change.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CachePreferences.isStorageAvailable();
				boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
				AudioItem initLocal = null;

				if (activity.audioService != null) {
					boolean areSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// The service's current item counts as local only when the service holds this
					// playlist; otherwise the empty item is used for the isSameAs comparisons.
					initLocal = areSame ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int howMany = activity.playlist.size();

					for (int i = 0; i < howMany; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isLocal = item.isSameAs(initLocal);

							// Only tracks the cache already knows are checked and corrected; the
							// player-state block further on runs for every track.
							if (activity.cacheService.containsItem(uri)) {
								// A complete item whose file can't be reached
								// is marked incomplete.
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(uri);

								// A record marked complete whose file is missing, or whose storage
								// is unavailable, is marked incomplete so the track is no longer
								// treated as downloaded.
								if (cacheItem.complete) {
									boolean uriAccessible = storageAvailable
											&& activity.cacheService != null
											&& uri != null
											&& uri.length() > 0
											&& new File(
													activity.cacheService
															.getFilePath(uri))
													.exists();

									if (!uriAccessible) {
										activity.cacheService.setItemComplete(
												uri, false);
										cacheChanged = true;
									}
								}

								// The state is read from the record fetched before the
								// completeness update, so any change made just above is not
								// reflected here.
								CacheItem.CacheState state = cacheItem.state;

								// With auto download enabled, queued tracks that can be cached and
								// are not live streams are restarted. Otherwise a PLAYING or
								// STREAMING mark on anything but the service's current track is
								// reset to STOPPED, since only one track can be playing.
								if (resumeQueued
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService
													.downloadItem(item.uri,
															false, false);
										}
									}
								} else {
									if (state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING) {
										if (!areSame || !isLocal) {
											activity.cacheService
													.setItemStatus(
															uri,
															CacheItem.CacheState.STOPPED);
											cacheChanged = true;
										}
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live player state, and each such write counts as a change, so
							// the list is redrawn whenever something is playing or paused.
							if (areSame && isLocal) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService
												.setItemStatus(
														uri,
														CacheItem.CacheState.STREAMING);

										cacheChanged = true;
									} else {
										activity.cacheService
												.setItemStatus(
														uri,
														CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// No player service: only the completeness check runs, and no play-state marks
					// are touched.
					int howMany = activity.playlist.size();

					for (int i = 0; i < howMany; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							// Check to see if it's complete.
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(uri);

								// Same rule as the first walk: complete but unreachable means
								// incomplete.
								if (cacheItem.complete) {
									boolean uriAccessible = storageAvailable
											&& activity.cacheService != null
											&& uri != null
											&& uri.length() > 0
											&& new File(
													activity.cacheService
															.getFilePath(uri))
													.exists();

									if (!uriAccessible) {
										activity.cacheService.setItemComplete(
												uri, false);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}

			// Boxed because the task's result type is Object; onPostExecute unboxes it.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
			
		}

		/**
		 * Runs on the UI thread after the background walk, and only redraws when some record
		 * actually changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;

			// A task cancelled from onStop leaves the list alone, since the activity may be
			// stopping.
			if (!isCancelled()) {
				if (cacheChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause; the buttons are found lazily if onCreate has not cached
	 * them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing service on another screen's playlist still shows the play button here.
		isPlaying = isPlaying && isServicePlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.pause);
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
	 * Reads the shuffle mode from the shared audio preferences file, defaulting to SEQUENTIAL. A
	 * stored name the enum lacks makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
				MODE_PRIVATE);
		// getSharedPreferences returns a preferences object here, so the fallbacks below only run
		// if it yields null.
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Fallback order: this playlist's mode, then the service's mode, then SEQUENTIAL.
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
	 * Applies the mode to this playlist, shuffling it for SHUFFLE, applies it to the service's
	 * playlist, then updates the icon, stores the mode and shows the toast if one is given. The
	 * menu items pass null, so they change the mode without a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's copy is updated too, so the next track it picks follows the new mode
		// without waiting for another handover.
		Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is shuffled only when its order differs from this playlist's,
				// or when this screen has none, so a playlist the service shares with this screen
				// is not shuffled a second time.
				if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Written synchronously with commit, so loadShuffleMode sees the new value at once.
		SharedPreferences prefs = getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Null or empty means silent; the button toggle in onClick passes a message, the menu
		// items do not.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Switching to SEQUENTIAL or an unknown mode sets the shuffle drawable with the inactive tint;
	 * SHUFFLE only changes the tint, keeping whatever drawable is there.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator
						.setImageDrawable(
								getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);

				break;

			// SHUFFLE uses the active tint so the indicator stands out from the off state.
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

				break;

			default:
				shuffleIndicator
						.setImageDrawable(
								getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);

				break;
			}
		}
	}

	/**
	 * Reads the repeat mode from the same preferences file as the shuffle mode, defaulting to OFF;
	 * the fallbacks mirror loadShuffleMode.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
				MODE_PRIVATE);
		
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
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
	 * Applies the repeat mode to the service and to this playlist, updates the icon, stores it,
	 * and shows the toast if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String toast) {
		// Unlike shuffle, the repeat mode is given to the service through its setter rather than
		// written into its playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	/**
	 * OFF and unknown modes get the plain repeat drawable with the inactive tint; ONE_TRACK gets
	 * the repeat-one drawable and ALL_TRACKS the plain one, both with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (repeatMode) {
			// OFF, ONE_TRACK and ALL_TRACKS are the three steps of the cycle in onClick, in that
			// order.
			case OFF:
				repeatIndicator
						.setImageDrawable(
								getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_repeat_black_24dp));
				repeatIndicator
						.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

				break;

			case ONE_TRACK:
				repeatIndicator
						.setImageDrawable(
								getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

				break;

			case ALL_TRACKS:
				repeatIndicator
						.setImageDrawable(
								getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_repeat_black_24dp));
				repeatIndicator
						.setColorFilter(ThemeUtils.resolveColor(
								this,
										com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

				break;

			default:
				repeatIndicator
						.setImageDrawable(
								getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_repeat_black_24dp));
				repeatIndicator
						.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

				break;
			}
		}
	}

	/**
	 * Colours the control bar from the toolbar: textColor -1 means derive the active tint from the
	 * toolbar theme's primary colour, any other value is used directly. The inactive tint is then
	 * the theme's secondary colour based on the active one, or the active tint when no toolbar
	 * theme is set.
	 */
	private void applyToolbarTheme(int textColor) {
		// -1 is the same int as opaque white, 0xFFFFFFFF, so a white text colour also takes this
		// theme path.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
					com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeTint = textColor;
		}

		// Starts equal to the active tint so it still has a value when the toolbar theme attribute
		// resolves to 0.
		inactiveTint = activeTint;

		int toolbarTheme = ThemeUtils.resolveResourceId(this,
				com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.attr.toolbar_theme);

		// The theme is resolved again so the inactive tint comes from the theme in both branches
		// above.
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
		}

		// Play, pause, previous, next and both time labels get the active tint; the shuffle and
		// repeat indicators get the inactive one until their update methods run.
		ImageView play = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}

		TextView timeCurrent = (TextView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeTint);
		}

		ImageView prev = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeTint);
		}
	}

	/**
	 * Before API 23 apps need no runtime grant to write system settings, so this is always true
	 * there.
	 */
	private boolean canWriteSystemSettings() {
		boolean result = true;

		// From API 23 on the user grants this on a system settings screen, and
		// Settings.System.canWrite reports the current answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * First step of setting a sound on API 23 and later: saves the pending code and track,
	 * explains why with a dialog, and on OK opens the system screen where the user allows writing
	 * settings. The answer comes back through onActivityResult, which goes on to the storage
	 * permission.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;

		// The rationale is shown every time, since this path runs only while the grant is missing.
		String rationale = getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.write_settings_permission_request);

		showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// OK opens the write-settings screen for this package; Cancel and anything else
				// clear the pending data.
				case DialogInterface.BUTTON_POSITIVE:
					// Request permission!
					Intent i = new Intent(
							android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: uri makes the settings screen open directly on this app's
					// entry.
					i.setData(Uri
							.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));

					startActivityForResult(i, REQUEST_WRITE_SETTINGS);

					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// Cancel button; fall through to default and clear pending
					// data.
				default:
					// Clear pending data.
					pendingRequestCode = -1;
					pendingRequestArg = -1;

					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clear pending data.
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument; cancelling by
	 * back or outside touch goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String rationale,
			DialogInterface.OnClickListener onActionListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, onActionListener)
				.setNegativeButton(android.R.string.cancel, onActionListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Returns the localised label for a RingtoneManager type, used in the failure toasts.
	 */
	private String getSoundTypeLabel(int type) {
		String label;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.ringtone);

			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.notification_sound);

			break;

		case RingtoneManager.TYPE_ALARM:
			label = getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.alarm_sound);

			break;

		// Any other type is a programming error, so it throws instead of returning a blank label.
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * Seeks only when the service is playing this screen's playlist, but updates the time label
	 * whenever a service is bound, so a drag on a foreign playlist moves only the text.
	 */
	private void setSeekPosition(int milliseconds) {
		if (audioService != null) {
			// The seek bar's units are those of getDuration and getPosition, so the progress value
			// is passed to seekTo unchanged.
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(milliseconds);
			}

			setCurrentTimeText(TimeFormatter.format(
					milliseconds));
		}
	}

	/**
	 * Looks up the seek bar again and, when the service is playing this screen's playlist, sets
	 * its range, position, time labels, listener and buttons, and starts the progress loop if
	 * playing; otherwise the bar is disabled.
	 */
	private void setupSeekBar() {
		// Looked up on each call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.seekbar);

		if (seekBar != null) {
			// A service on another playlist leaves the bar disabled so it cannot seek that
			// playback.
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int seekPos = -1;

					// The range equals the track duration, so the progress value is a position on
					// the same scale as getPosition.
					seekBar.setMax(audioService.getDuration());

					// A null cached title view, as after playTrackAt or onStop, means the title
					// should be refilled from the service.
					if (trackTitleText == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					seekPos = audioService.getPosition();
					// -1 means the service has no position yet, so the bar and label start at
					// zero.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(
								seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();

					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(
								totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second polling only while playing; a paused or prepared
					// track shows a fixed position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000); // 1 second
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call, so repeated setup never stacks listeners.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags by the user seek; progress set by the polling loop or by
						// broadcasts reports fromUser as false and does not trigger a seek.
						if (fromUser && audioService != null) {
							// User-initiated change!
							setSeekPosition(progress);
						}
					}
				});

				// Buttons are brought in line with the live player state each time the bar is set
				// up.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Tells whether the device has telephony; without a TelephonyManager it assumes true.
	 */
	private boolean hasPhoneService() {
		boolean hasService = true;

		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telManager != null) {
			// PHONE_TYPE_NONE marks devices without a phone radio, such as Wi-Fi-only tablets; on
			// them the ringtone item is hidden and setting a ringtone is refused.
			hasService = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasService;
	}

	/**
	 * Tolerates a missing label so callers need no null check.
	 */
	private void setSeekText(TextView dest, String text) {
		if (dest != null) {
			dest.setText(text);
		}
	}

	/**
	 * Looked up lazily because onStop nulls the label and the controls layout comes from a view
	 * stub.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.time_current);
		}

		setSeekText(currentTimeText, text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.time_total);
		}

		setSeekText(totalTimeText, text);
	}

	/**
	 * Shows text in the title bar and remembers it in statusText, which is saved across recreation
	 * and compared with the no_track string by the receiver.
	 */
	private void setTrackTitleText(String titleText) {
		// Stored even when the view is not found, so onCreate can restore it later.
		statusText = titleText;

		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.track_title);
		}

		if (trackTitleText != null) {
			trackTitleText.setText(titleText);
		}
	}

	/**
	 * A null url counts as not different, so a live stream without a uri goes straight to empty
	 * info instead of a fetch.
	 */
	private boolean isDifferentFromLast(String url) {
		boolean different = url != null && !url.equals(lastBadHtml);
		
		return different;
	}

	/**
	 * Copies the service's current track and playback state into toSync and hands toSync to the
	 * service. When the service's playlist does not match this screen's playlist and is not the
	 * same as toSync, it returns without any handover, so unrelated playback keeps its playlist. A
	 * service with no playlist simply receives toSync.
	 */
	private void syncPlaylist(Playlist toSync) {
		if (audioService != null && toSync != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			// But in some cases here, the service doesn't have it.
			if (servicePlaylist != null) {
				// Static preparation step required before the matches comparison.
				Playlist.prepare();

				// The comparison uses the playlist field; both callers pass that same field as
				// toSync.
				if (!servicePlaylist.matches(playlist)) {
					// A different playlist in the service means the service is playing someone
					// else's list, so nothing is copied or handed over.
					if (!servicePlaylist.isSameAs(toSync)) {
						return;
					}

					// The service's index is trusted only if its item really is the service's
					// current item; otherwise the item is searched for in toSync.
					int trackNum = servicePlaylist.getCurrentIndex();

					// First by item, then by uri. For example, a service index of 3 whose current
					// item sits at 5 in toSync makes trackNum 5.
					if (trackNum == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNum), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							trackNum = toSync.indexOf(item);
							if (trackNum == -1) {
								trackNum = toSync.indexOfUri(item.uri);
							}
						} else {
							trackNum = -1;
						}
					}

					// A track not found anywhere leaves toSync's current index unchanged.
					if (toSync.isValidIndex(trackNum)) {
						toSync.setCurrentIndex(trackNum);
					}
				}

				// The playback state is copied even when the two lists already match, so the list
				// can mark the playing row.
				toSync.playbackState = audioService.getState();
			}

			// Reached both after syncing and when the service had no playlist at all.
			audioService.setPlaylist(toSync);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Whether the parent screen can be reached, asked of the shared checker with the key
	 * "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {
		setContentView(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.layout.audio_main);
	}

	/**
	 * The possible parent screens come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.Audio305555_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored; any other row starts
	 * that track.
	 */
	@Override
	public void onItemClick(int position) {
		// Play the item requested.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for one track. Each entry's group id is the action and its item
	 * id is the track position, which onContextItemSelected reads back. An invalid position adds
	 * nothing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry is added only when the item exists; otherwise the header falls
				// back to a generic title.
				menu.add(6,
						position, Menu.NONE,
						com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the enabled flag and phone hardware, matching the
			// check setAsSound makes later.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(
						1,
						position,
						Menu.NONE,
						com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(
						2,
						position,
						Menu.NONE,
						com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(
						3,
						position,
						Menu.NONE,
						com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4,
						position, 
						Menu.NONE,
						com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches the context menu by group id, with the item id as track position; unknown groups
	 * and item id -1 go to the parent class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// The item id is the track position, not a menu resource id.
		int position = item.getItemId();

		// Items with an ID of -1 are left to the parent method.
		if (position != -1) {
			handled = true;

			// The group id selects the action and the item id carries the track position set in
			// onCreateTrackContextMenu. position is therefore a playlist index, not a menu id.
			switch (item.getGroupId()) {
			// Groups 1 to 3 share one chain: write-settings permission if missing, then storage
			// permission, then setAsSound with the matching type.
			case 1:
				if (ringtoneMenuEnabled) {
					// Ask for the write-settings permission first if it's missing.
					if (canWriteSystemSettings()) {
						requestStorageForSound(REQUEST_RINGTONE_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
					}
				}

				break;

			case 2:
				if (notificationMenuEnabled) {
					// Ask for the write-settings permission first if it's missing.
					if (canWriteSystemSettings()) {
						requestStorageForSound(REQUEST_NOTIFICATION_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
					}
				}

				break;

			case 3:
				if (alarmMenuEnabled) {
					// Ask for the write-settings permission first if it's missing.
					if (canWriteSystemSettings()) {
						requestStorageForSound(REQUEST_ALARM_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
					}
				}

				break;

			// Sharing sends plain text built by describeTrack through ACTION_SEND; with no
			// playlist or no item a toast is shown instead and nothing is sent.
			case 4:
				if (shareMenuEnabled) {
					Intent sendIntent = null;

					// Set the intent to create the new activity.
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);

						if (selected != null) {
							String text = describeTrack(selected);
							
							// describeTrack returns the listening_to text, so this fallback covers
							// only the case where that text comes out empty.
							if (text.length() == 0) {
								text = getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.listening_to, ColorResolver.resolve(this, themeIndex));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}

				break;

			// Stores the item and opens progress dialog 3; onPrepareDialog for id 3 starts the
			// actual fetch, and showTrackInfo later swaps the progress dialog for the info dialog.
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null) {
						audioItem.type.isLiveStream();

						// Set up for the progress dialog we'll be showing.
						pendingTrackItem = audioItem;
			
						// Show the dialog!
						showDialog(3);
					}
				}
				
				break;

			// Cache and play: a bound cache service is called directly, otherwise a DOWNLOAD
			// intent with AUTOPLAY true starts the service. Live streams and items that cannot be
			// cached are skipped.
			case 11:
				// Cache and play.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// The second and third downloadItem arguments match the intent path:
							// here the third is true, like AUTOPLAY.
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, true);
							} else {
								// Establish the service using the intent so it'll stick around.
								Intent i = new Intent(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								i.putExtra(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
										audioItem.uri);
								i.putExtra(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
										true);

								startService(i);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				
				break;

			// Same as cache and play but with autoplay off in both the direct call and the intent.
			case 12:
				// Cache without playing.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, false);
							} else {
								// Establish the service using the intent so it'll stick around.
								Intent i = new Intent(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								i.putExtra(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
										audioItem.uri);
								i.putExtra(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
										false);

								startService(i);
							}
						}
					}
				}

				break;
			// Cancelling needs the bound cache service; without it nothing happens, unlike
			// download and delete, which fall back to intents.
			case 13:
				// Cache! Cancel a download.
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			// Groups 14 and 15 both play the chosen track through playTrackAt.
			case 14:
				// Play the one that we requested.
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();

				break;
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();

				break;

			// Pauses only when the service holds this playlist and the chosen row is its current
			// track; any other row does nothing.
			case 16:
				if (audioService != null && playlist != null) {
					// If this track is the current one, pause it.
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
					}
				}

				break;

			case 17:
				if (audioService != null && playlist != null) {
					// If this track is the current one, stop it.
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
					}
				}

				break;

			// Resets the stored position of a track: the current track of this playlist is also
			// sought to 0 in the service, and in both cases the cache record's size is set to 0,
			// after which the list is redrawn.
			case 18:
				if (audioService != null && playlist != null) {
					boolean modified = false;

					// If this track is the current one, reset the position
					// to the beginning but don't start playing it.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// Autoplay is turned off first so the seek to zero does not start
						// playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
					
						if (cacheService != null) {
							cacheService.setItemSize(
									playlist.getUri(position), 0);
						}

						modified = true;
					} else if (cacheService != null) {
						// It isn't playing, but we still need to remove
						// information about past playback position.
						cacheService
								.setItemSize(playlist.getUri(position), 0);

						modified = true;
					}

					if (modified) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			// Deleting works without a bound cache service by sending a DELETE intent, so the file
			// is still removed.
			case 19:
				// Cache! Remove a track from the cache.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						// Let the cache service know that we want this URL deleted.
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							// There is no running instance of the cache
							// service.
							Intent i = new Intent(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							i.putExtra(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
									audioItem.uri);

							startService(i);
						}
					}
				}

				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Handles the control buttons and indicators. Play always hands this playlist to the service
	 * first; previous and next go through the service only when it plays this playlist, and
	 * otherwise just move this playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// The play button is the one way to take the service back from another screen's
			// playlist, since it sets this playlist without checking what the service holds.
			if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.play) {
				if (audioService != null) {
					// Make sure we're playing our own playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// The track index is this playlist's current index, or 0 when there is no
					// playlist.
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					playIntent
							.putExtra(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
							0);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.prev) {
				// When the service is on this playlist the service chooses the previous track;
				// otherwise only the highlighted row moves and nothing plays.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
									null, this, audioService.getClass()));
				} else {
					// Make sure we have a playlist before trying to get the
					// previous track.
					if (playlist != null) {
						// Moves the cursor without starting playback; the redraw shows the new
						// current row.
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
									null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button always
				// toggles between the two.
				Playlist.ShuffleMode currentMode = loadShuffleMode();

				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_shuffle_is_off));
				}
			} else if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.RepeatMode currentMode = loadRepeatMode();

				switch (currentMode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.repeating_current_song));

					break;

				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.repeating_all_songs));

					break;

				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.repeat_is_off));

					break;

				default:
					// Should never get here.
				}
			}
		}
	}

	/**
	 * Returning from the write-settings screen continues the sound chain if permission was
	 * granted, or drops the pending request if it was not.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSystemSettings()) {
				// Both values must still be set; a request cancelled in the rationale dialog has
				// already reset them to -1.
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					// Move on to storage request and operation.
					requestStorageForSound(pendingRequestCode,
							pendingRequestArg);
				}
			} else {
				// Clear pending data.
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}

			break;

		default:
			// Nothing to do.
		}

		// Always forwarded, so the parent class sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the options menu; handled stays false for unknown ids and for the two shuffle items,
	 * and in that case the parent class also gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			
			handled = true;

			break;

		case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.goto_current_track:
			Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			
			handled = true;
			
			break;

		// Share text preference: the service's now-playing text plus the current item's uri when
		// the service has a track, otherwise describeTrack of this playlist's current item, and
		// failing both the listening_to text with the screen title.
		case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.share:
			// Build text to allow user to share.
			String text = "";

			// The service's track is used even if it belongs to another screen's playlist.
			if (audioService != null && audioService.hasTrack()) {
				String currentTrack = audioService.getNowPlayingText();
				
				if (currentTrack != null && currentTrack.length() > 0
						&& !currentTrack.equals(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track))) {
					text = getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.listening_to, currentTrack);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)  {
				text = describeTrack(playlist.getCurrentItem());
			}

			// Guarantees that something is always shared, using the screen title.
			if (text.length() == 0) {
				text = getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.listening_to, getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.Audio305555_activity_title));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);

			handled = true;

			break;

		// Playlist menu items
		case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.refresh:
			// The scroll position is saved first so refreshPlaylistView restores it once the
			// expanded playlist arrives.
			savePlaybackState();
			expandPlaylistFromFile();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;

			break;

		// Shuffle menu items change the mode without a toast.
		case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);

				handled = true;
			}
			
			break;

		case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

				handled = true;
			}
			
			break;

		case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

				handled = true;
			}
			
			break;
		}

		// Short-circuits, so the parent class only sees items this method did not handle.
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Inflates the options menu, shows share as an action with its icon or removes it, keeps or
	 * removes refresh depending on needRefreshAction, and replays a deferred spin once the refresh
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.menu.audio_list_options_menu, menu);

		// When sharing is disabled the share item is removed, so onOptionsItemSelected never
		// receives it.
		if (shareActionEnabled) {
			MenuItem shareItem = menu
					.findItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.share);

			if (shareItem != null) {
				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.share);

		}

		// Get the refresh menu item if refresh is enabled.
		if (needRefreshAction) {
			// The item is cached so startRefreshSpin and stopRefreshSpin can expand and collapse
			// its action view.
			refreshMenuItem = menu.findItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshSpin();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.refresh);
		}
		
		// The parent class's three-argument overload finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens, so they follow changes made with the buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the correct state for the Shuffle menu item.
		MenuItem menuItem = menu
				.findItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode);

		// Now select the correct submenu item.
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {
				// Every mode other than SEQUENTIAL checks the "on" entry.
				MenuItem item = submenu
						.findItem(
								(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode_off
										: com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode_on);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Set the correct state for the Repeat menu item.
		menuItem = menu
				.findItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode);

		// Now select the correct submenu item.
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {
				// Unknown repeat modes fall back to checking the "off" entry.
				int submenuId = 0;

				switch (loadRepeatMode()) {
				case OFF:
					submenuId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_off;

					break;

				case ONE_TRACK:
					submenuId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_single;

					break;

				case ALL_TRACKS:
					submenuId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_all;

					break;

				default:
					submenuId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_off;

					break;
				}

				MenuItem item = submenu.findItem(submenuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the controls and wires their listeners, sets up the list, restores saved state,
	 * then gets a playlist in one of three ways: load the JSON file through the manager, build it
	 * directly from resource arrays, or wait for a load already in progress. Ends by theming the
	 * controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.Audio305555_activity_title);

		// The controls come from a view stub, so they exist only after inflate; every lazy
		// findViewById elsewhere relies on this.
		ViewStub musicControls = (ViewStub) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);

			// A null inflated view hides the control area instead of leaving the stub's space
			// empty.
			View inflated = musicControls.inflate();

			if (inflated == null) {
				// Hide the control area if there's a load error.
				musicControls.setVisibility(View.GONE);
			}
		}

		// Get UI widgets
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Improve performance.
		recyclerView = (RecyclerView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.recycler);
		// recyclerView must exist in the layout; it is used without a null check here and in
		// several methods.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The theme index is resolved once and later passed to ColorResolver when sharing.
		if (themeIndex == -1) {
			themeIndex = ColorResolver.resolve(this);
		}

		// Local copies used only to pick the maximum file age further down.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			// These values were stored in onSaveInstanceState().
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The dialog itself is restored by the framework's managed dialogs; these fields give
			// onPrepareDialog its content again.
			showingTrackInfo = this.showingTrackInfo;
			
			// Restores the uri of the last stream that had no metadata, so a recreated screen
			// still skips its refetch.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A fetch interrupted by recreation is detected by its saved item.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			// A restored title is put back into the title view at once.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start without saved state may auto-play track 0.
		initialLoad = savedInstanceState == null;

		// A load already in progress, for instance when rotated during loading, must not be
		// started twice; its broadcast will reach the new receiver.
		if (!Audio305555_PlaylistManager.isLoading(this)) {
			// Whether the track arrays need expansion is computed from the track types and files
			// arrays.
			playlistExpandable = Playlist.isExpandable(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305555_track_types, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305555_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// The intent to load the playlist file. A full expansion is
				// only needed if the file is older than a day; after restoring
				// from the track info dialog the age doesn't matter.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 1000 * 60 * 60 * 24
						: 0; // milliseconds in a day

				// The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day, computed in
				// int and well within its range before widening to long. It becomes 0 when
				// restoring while the info dialog is shown or its fetch is pending.
				Intent loadIntent = new Intent(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.action.LOAD");
				loadIntent.setClass(this, Audio305555_PlaylistManager.class);
				loadIntent
						.putExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
								"Audio305555_playlist.json");
				loadIntent
						.putExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
								maxAge);

				// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the receiver
				// registered in onStart.
				startService(loadIntent);
			} else {
				// Non-expandable tracks are built synchronously from the four arrays with the same
				// id, modes and owner as the expansion path.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio305555/playlist_788346_504518_305555";

				expander = expander
						.addTracks(this,
								com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305555_track_files,
								com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305555_track_titles,
								com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305555_track_descriptions,
								com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305555_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;

				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();

				// The service is usually not bound yet here, so the first play normally happens in
				// onServiceConnected instead of refreshPlaylistView.
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On a recreated screen these flags were restored from the saved state, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305555_track_types, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305555_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Do we need to show a spinner?
			if (Audio305555_PlaylistManager.isExpanding(this)) {
				// An expansion still running shows the spinner again on the new screen.
				startRefreshSpin();
			}
		}

		// Control the correct audio stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.contentAdLayout);
		AdManager.initialize();

		// The display rotation at creation is recorded.
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
        // -1 selects the theme path; onToolbarSwatchReady later calls this again with the swatch's
        // text colour.
        applyToolbarTheme(-1);
	}

	/**
	 * Builds the managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown
	 * while info is fetched. onPrepareDialog fills both each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// The info view is inflated once per dialog creation and kept in trackInfoView for
		// onPrepareDialog and onSaveInstanceState.
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			// Inflated without a parent, since the dialog builder attaches it.
			trackInfoView = factory.inflate(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.layout.audio_track_info,
					null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Audio305555.this.showingTrackInfo = false;
						}
					})

					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Audio305555.this.showingTrackInfo = false;
						}
					}).create();

			break;

			// Indeterminate because the fetch reports no progress.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				
				dialog = progressDialog;
				progressDialog.setMessage(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog so the next
				// showDialog(3) builds a fresh one; with no running fetch the dialog is only
				// dismissed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Without this the fetch could finish later and open the info dialog after
						// the user cancelled.
						if (pendingTask != null) { 
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
				
							// removeDialog makes the activity forget the managed dialog, so it is
							// not restored after recreation.
							Audio305555.this.removeDialog(3);
						}
					}
				});
				
				break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Cancels a pending info fetch so its callback cannot show a dialog on a destroyed activity,
	 * stops the blink timer and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The pending task is cancelled after the parent's onDestroy, but before the activity
		// object is dropped.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingTrackItem = null;

		if (blinkTask != null) {
			blinkTask.stop();
		}

		// Unbinding already happened in onStop; this only drops the stale reference.
		audioService = null;
	}

	/**
	 * Binds the player and cache services, registers the three receivers and sets up the seek bar.
	 * onStop reverses each of these, so they run again on every return to the screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The default play mode is re-read on each start, so a changed setting applies when the
		// user comes back.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Skips the bind if one is connected or still pending, for example from playTrackAt.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

		 	// BIND_AUTO_CREATE creates the service if needed; the START action and the player type
		 	// ride along in the intent.
		 	Intent serviceIntent = new Intent(
		 			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START");
		 	
		 	serviceIntent.setClass(this, AudioService.class);
		 	serviceIntent.putExtra(
		 			
		 	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
		 			0);

		 	bindService(serviceIntent, playbackConnection,
		 			BIND_AUTO_CREATE);
		}

		// cacheBound holds bindService's result, so a failed bind is retried on the next start.
		if (!cacheBound) {
			// The connection callback sets cacheBound again once the service actually connects.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Player broadcasts: state, now-playing text, position, track change and error.
		if (audioServiceReceiver == null) {
			// Create a broadcast receiver to get updates from the AudioService.
			IntentFilter filter = new IntentFilter(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");

			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Create a broadcast receiver to get messages from the service
			// that sets ringtones.
			IntentFilter filter = new IntentFilter(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Create a broadcast receiver to get messages from the service
			// that loads, saves, and expands the playlist.
			IntentFilter filter = new IntentFilter(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Get the seekbar in order to restore the position and activate the
		// seek function.
		setupSeekBar();
	}

	/**
	 * Nothing beyond the parent class; the controls are refreshed in onStart and by broadcasts.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position and playback state on every pause, so they survive the activity
	 * being killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Also run before a refresh expansion, so the same keys serve both uses.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Finishes the storage request started in requestStorageForSound: a grant sets the pending
	 * track as the matching sound type, a refusal does nothing, and the pending values are cleared
	 * in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		
		case REQUEST_RINGTONE_PERMISSION:
			// A cancelled request arrives with empty arrays, so the length check comes before
			// reading grantResults[0].
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// We got storage permission! Set the sound for our saved track.
				setAsSound(pendingRequestArg,
						RingtoneManager.TYPE_RINGTONE);
			}
	
			break;
	
		case REQUEST_NOTIFICATION_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// We got storage permission! Set the sound for our saved track.
				setAsSound(pendingRequestArg,
						RingtoneManager.TYPE_NOTIFICATION);
			}
	
			break;
	
		case REQUEST_ALARM_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// We got storage permission! Set the sound for our saved track.
				setAsSound(pendingRequestArg,
						RingtoneManager.TYPE_ALARM);
			}
	
			break;
	
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		// Clear pending data.
		pendingRequestCode = -1;
		// Cleared after every result, including codes handed to the parent class.
		pendingRequestArg = -1;
	}

	/**
	 * Ads are refreshed on return only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	/**
	 * Sets retainingInstance before deferring to the parent class, which supplies the retained
	 * object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the pending fetch item, the last bad stream uri, the info dialog's text and scroll
	 * offset, the spinner and refresh flags, the expandable flag and the title text, each of which
	 * onCreate reads back under the same key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the item whose track info is being fetched.
		if (pendingTrackItem != null) {
			// The item is parcelled so a recreated activity can start the interrupted fetch again.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
 		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored offset is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.scrollview);
			
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// All dialog text is saved even when no dialog is showing; the null values that result are
		// harmless when read back.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters the receivers, drops the cached views and stops the
	 * spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist file if applicable and not already being saved by
		// the playlist manager.
		if (playlistExpandable && !Audio305555_PlaylistManager.isSaving(this)) {
			// Runs before the unbind, so the saved playlist includes the service's changes synced
			// into it.
			savePlaylistFile();
		}

		// Cancelling with interrupt lets the background walk stop at its next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service.
		if (serviceBound || bindRequested) {
			// Unbinds when either a live or a pending bind exists, and clears both flags so
			// onStart binds again.
			unbindService(playbackConnection);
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

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The view caches are dropped because the views may be replaced before the next start; the
		// lazy lookups find them again.
		trackTitleText = null;
		seekBar = null;

		// Also clears the deferred-spin flag, so a stopped screen does not spin on return unless
		// onCreate finds an expansion still running.
		stopRefreshSpin();
	}

	/**
	 * Called with the toolbar's swatch colours; -1 for color leaves the control background
	 * unchanged, and textColor goes to applyToolbarTheme, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// The control bar's background follows the toolbar colour so both read as one surface.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout controls = (LinearLayout) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Fills a managed dialog each time it is shown: id 2 copies the trackInfo fields into the info
	 * view, and id 3 starts fetching info for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);

	// The info dialog is filled only while showingTrackInfo is set; its OK and cancel listeners
	// clear the flag.
	if (id == 2) {
		// The trackInfo dialog.
		if (this.showingTrackInfo) {
			if (trackInfoView != null) {
				// Title.
				TextView textView = (TextView) trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.title_text);

				if (textView != null) {
					// An empty title falls back to the track_has_no_title string so the header is
					// never blank.
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.track_has_no_title));
					}
				}

				// Artist.
				View artistHeading = trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.artist_line);
				TextView artist = (TextView) trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.artist_text);
				
				// The artist, album, year, shoutcast and description sections follow one rule:
				// heading, divider and text are shown together for a non-empty value, and all
				// three are hidden otherwise.
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					// Make sure these are visible:
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				// Album.
				View albumHeading = trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.album_line);
				TextView album = (TextView) trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					// Make sure these are visible:
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				// Year.
				View yearHeading = trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.year_line);
				TextView year = (TextView) trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.year_text);
				
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					// Make sure these are visible:
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				// Shoutcast headers.
				View shoutcastHeading = trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shoutcast_text);
				
				// The shoutcast section holds the online status and listener statistics that
				// showTrackInfo builds for live streams.
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					// Make sure these are visible:
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (shoutcast != null)  {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				// Description.
				View descriptionHeading = trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.description_text);
				
				// Only the description section restores a scroll position, because only its text
				// can be long.
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					// Make sure these are visible:
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (descriptionView != null) {
						descriptionView
								.setText(trackInfoDescription);

						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.scrollview);
						
						// The scroll is posted so it runs after the new text is laid out;
						// scrolling at once would use the old content height.
						if (scrollView != null) {
							// Scroll the text to the previous position.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// trackInfoScrollY is 0 for a new dialog and the saved offset
									// after recreation.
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
					
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
	} else if (id == 3) {
		// Fetch the info for the requested track.
		final AudioItem trackItem = this.pendingTrackItem;

		// With no pending item there is nothing to fetch, so the progress dialog is removed again.
		if (trackItem != null) {
			// Live streams go to the stream metadata task; other tracks use the asset or remote
			// file task.
			if (trackItem.type.isLiveStream()) {
				String url = trackItem.uri;

				// Only a stream that differs from the last one without metadata is fetched; the
				// same stream goes straight to an empty info dialog.
				if (isDifferentFromLast(url)) {
					// Required in order to do the retrieval.
					this.pendingTrackItem = trackItem;

					// The callback object carries this activity and the item, and its result leads
					// to showTrackInfo.
					final StreamTrackInfoTask task = new StreamTrackInfoTask(
							new Audio305555TrackCallback(this, trackItem));

					pendingTask = task;
					task.execute(new String[] { url });
				} else {
					// Called directly because this code already runs on the UI thread, and
					// showTrackInfo posts its own work anyway.
					showTrackInfo(trackItem, TrackMetadata.empty());
				}
			} else {
				// Required in order to do the retrieval.
				this.pendingTrackItem = trackItem;

				// File tracks share one listener whether the file is a bundled asset or remote.
				TrackInfoListener listener = new Audio305555TrackInfoListener(this, trackItem);

				// See if this is a built-in or local file.
				String uri = trackItem.uri;
				
				// Assets are read through a file descriptor from the app's assets, opened here on
				// the UI thread.
				if (trackItem.isAsset()) {
					final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					pendingTask = assetTask;
					
					try {
						String folder = playlist != null ? playlist.folder : null;
						String pathname;
						
						// A missing or empty folder uses the uri as the asset path; otherwise the
						// path is folder/uri, for example folder "audio" and uri "a.mp3" give
						// "audio/a.mp3".
						if (folder == null || "".equals(folder)) {
							pathname = uri;
						} else {
							pathname = folder + "/" + uri;
						}
						
						// openFd throws IOException for a missing asset, and also for one stored
						// compressed in the package.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(pathname) });
					} catch (IOException e) {
						// On failure the pending fetch is cleared and an empty info dialog is
						// shown, so the progress dialog does not stay up.
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(trackItem, TrackMetadata.empty());
								}
							});
						}
					}
				} else {
					// Anything else is treated as a remote uri and fetched by the remote task.
					final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
					pendingTask = remoteTask;

					remoteTask.execute(new String[] { uri });
				}
			}
		} else {
			// Posted so the dialog is removed after its show completes rather than from inside
			// onPrepareDialog.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Audio305555.this.removeDialog(3);
					}
				});
			}
		}
	}
}
}
