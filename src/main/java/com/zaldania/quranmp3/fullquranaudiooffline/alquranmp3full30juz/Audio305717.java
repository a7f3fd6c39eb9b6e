/*
 * An Android screen that lists the tracks of one playlist and drives a bound audio playback
 * service and a bound cache service. The playlist comes either from resource arrays built in
 * place, or from a playlist manager service that loads, expands and saves it and reports back
 * through broadcasts. Playback commands go to the audio service as intents. Its state comes back
 * through AudioServiceReceiver, which updates the seek bar, the play and pause buttons, the
 * blinking time and the title. Shuffle and repeat modes are kept in shared preferences and copied
 * onto both the local playlist and the service's playlist. Setting a track as a ringtone,
 * notification or alarm sound passes through the write-settings and storage-permission steps, with
 * pendingRequest and pendingIndex carrying the choice between callbacks.
 */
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistExpander;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistSource;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.RepeatMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener, so PlaylistAdapter rows call straight back into onItemClick and
 * onCreateTrackContextMenu.
 */
public class Audio305717 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static and so shared by every instance of this screen; isParentReachable is its only use
	 * here.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * -1 means not yet resolved; onCreate replaces it with ColorResolver.resolve(this) on first
	 * creation.
	 */
	int defaultColor = -1;
	private int toolbarColor;
	/**
	 * The pending permission request id (1 ringtone, 2 notification, 3 alarm) and its list
	 * position. Both are -1 when nothing is pending, and they carry the choice across the settings
	 * screen, the rationale dialog and the permission callback.
	 */
	private int pendingRequest = -1;
	private int pendingIndex = -1;
	private Playlist playlist;
	/**
	 * Overwritten from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colours are replaced by applyColorScheme, which onCreate calls as its last step and
	 * onToolbarSwatchReady calls again.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is true once the connection has been delivered. serviceBinding is true from the
	 * bindService call until onStop. Together they stop onStart and playTrack from binding twice,
	 * and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * True only when onCreate ran without saved state; the first automatic playTrack(0) clears it.
	 */
	private boolean needsInitialLoad;
	/**
	 * Records a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu acts on it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept in the options menu; saved and restored with the
	 * instance state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * Text and scroll offset of the track info dialog. They are filled by showTrackInfo, read by
	 * onPrepareDialog and saved in onSaveInstanceState so the dialog can be rebuilt after
	 * recreation.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private String statusText;
	/**
	 * The item whose info is being fetched. When non-null it is saved, so after recreation
	 * onCreate knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URI of the last live stream whose lookup gave no metadata. It is written inside a
	 * runnable posted to the handler and compared by isNewUrl.
	 */
	volatile String lastBadHtml;
	/**
	 * Cache service state: cacheService is set by cacheConnection and cleared on disconnect or in
	 * onStop, and cacheBound tracks the binding.
	 */
	private CacheLoader cacheLoader;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Connection to the playback service. On connect it shares the local playlist with the
	 * service, starts the first track on a fresh launch and refreshes the controls.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; its get() result is cast
			// straight to AudioService.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// The seek bar can only show position and duration once a service reference exists, so
			// it is refreshed here.
			updateSeekBar();
			// A service that is already paused when this screen binds gets the blinking time
			// display straight away.
			if (audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this screen's list with
				// auto play off, so nothing starts playing just from binding.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
						audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(audioServicePlaylist)) {
						// When the service already holds an equal list, its instance is adopted
						// and handed to the adapter, so the screen and the service share one
						// object and its current index and state.
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioServicePlaylist);
					}
				}
				// needsInitialLoad is true only for a fresh creation with no saved state. It is
				// cleared after the first play. Whichever of this callback and refreshList first
				// has both a playlist and a service starts track 0; the other then does nothing.
				// As in refreshList, a service playing or paused on this same playlist is left alone.
				if (needsInitialLoad) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(0);
					}
					needsInitialLoad = false;
				}
			}

			// The indicators are drawn from the persisted modes rather than from either playlist.
			setIndicators();
		}

		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service; binding switches the service to this screen's own cache
	 * file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// Each screen uses its own cache data file, so cache entries are kept apart per
			// screen.
			cacheService.switchCache("Audio305717_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
			cacheLoader = null;
		}
	};
	private boolean blinkVisible = false;
	// toggles the current time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		// Called on each blinker tick. blinkVisible starts false, so the first tick hides the time
		// and each later tick flips it back and forth.
		public final void run() {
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
	 * Updates the seek bar and time once a second while the service is playing. It reposts itself
	 * only while isPlaying() is true, so the loop ends on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio305717.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Created as a field while the activity is built, so posted runnables run on the main thread;
	 * showTrackInfo and the track-info error paths post their UI work here.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set in onCreate from the display's current rotation.
	 */
	private int lastRotation = -1;

	/**
	 * Builds the share text for an item as "title (artist, album, year)" with only the non-empty
	 * parts in brackets. A cacheable item also gets its URI appended. With no title the URI alone
	 * is used, and a null item gives an empty name. Example: title "Al-Fatihah", no artist, album
	 * "Juz 1", year "2010" gives "Al-Fatihah (Juz 1, 2010)". The result is wrapped in the
	 * listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String artist;
		String album;
		String year;
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				artist = audioItem.artist;
				if (artist == null || artist.length() <= 0) {
					artist = "";
				} else {
					hasArtist = true;
				}

				album = audioItem.album;
				if (album == null || album.length() <= 0) {
					album = "";
				} else {
					hasAlbum = true;
				}

				year = audioItem.year;
				if (year == null || year.length() <= 0) {
					year = "";
				} else {
					hasYear = true;
				}

				// Each part after the first is preceded by ", "; the order is artist, album, year.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// Cacheable items carry their URI in the shared text, separated by one space.
				if (audioItem.isCacheable()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += audioItem.uri;
				}
			} else {
				nowPlaying = "";
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		String text = getString(R.string.listening_to, nowPlaying);
		return text;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}

	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Nothing is added for an index outside the playlist. Each entry uses its action as group
		// id and the row position as item id, and onContextItemSelected reads them back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				// The track info entry is only offered when the item could be read; otherwise a
				// generic header is shown.
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, matching the refusal in
			// setSoundFromTrack for type 1 without one.
			if (showRingtoneMenu && hasPhoneNetwork()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Stores the request and position first, because the rationale dialog and
	 * onRequestPermissionsResult read them back later. When storage access is already granted, it
	 * maps request 1, 2 or 3 to sound type 1, 2 or 4 (ringtone, notification, alarm in
	 * getSoundTypeName) and clears the pending pair. Example: request 3 for row 5 calls
	 * setSoundFromTrack(5, 4).
	 */
	private void checkStoragePermission(int requestID, int index) {
		this.pendingRequest = requestID;
		this.pendingIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			boolean shouldExplain;
			shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			// When the platform asks for a rationale, a confirm dialog is shown first and the
			// permission request is only made after OK.
			if (shouldExplain) {
				String requestText = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int which) {
						// Any answer other than positive drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio305717.this.pendingRequest = -1;
								Audio305717.this.pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequest is used as the request code so
								// onRequestPermissionsResult can dispatch on the same 1 to 3
								// values.
								ActivityCompat.requestPermissions(Audio305717.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305717.this.pendingRequest);
								break;
							default:
								Audio305717.this.pendingRequest = -1;
								Audio305717.this.pendingIndex = -1;
						}

					}
				};
				// Dismissing the dialog with back or an outside tap drops the pending request as
				// well.
				DialogInterface.OnCancelListener onDismiss = new DialogInterface.OnCancelListener() {

					public final void onCancel(DialogInterface dialog) {
						Audio305717.this.pendingRequest = -1;
						Audio305717.this.pendingIndex = -1;
					}
				};
				this.showConfirmDialog(requestText, onConfirm, onDismiss);
			} else {
				// No rationale needed: ask directly, with the request id as the request code.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestID);
			}
		} else {
			// Request ids other than 1 to 3 set nothing, but the pending pair is still cleared
			// below.
			switch (requestID) {
				case 1:
					this.setSoundFromTrack(index, 1);
					break;
				case 2:
					this.setSoundFromTrack(index, 2);
					break;
				case 3:
					this.setSoundFromTrack(index, 4);
			}

			this.pendingRequest = -1;
			this.pendingIndex = -1;
		}

	}

	/**
	 * Clears the in-progress task and item at once, so onSaveInstanceState stops saving a fetch as
	 * pending. The dialog work is then posted to the handler. It closes the progress dialog (3),
	 * fills the track info fields and opens the info dialog (2), which onPrepareDialog fills from
	 * those fields.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {

				public final void run() {
					removeDialog(3);
					String lineBreak = System.getProperty("line.separator");
					// The empty metadata is detected by reference against TrackMetadata.empty(),
					// which must therefore return a shared instance for this test to work.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							// Example: a stream titled "Radio" with song title "Surah 1" shows
							// "Radio", a blank line, then "Surah 1".
							Audio305717.this.trackTitle = audioItem.title + lineBreak + lineBreak + metadata.getSongTitle();
						} else {
							Audio305717.this.trackTitle = audioItem.title;
						}

						// A status of 0 is shown as offline and any other value as online,
						// followed by the listener counts and the bitrate, one per line.
						String status = metadata.status != 0 ? Audio305717.this.getString(R.string.metadata_status_online) : Audio305717.this.getString(R.string.metadata_status_offline);
						Audio305717.this.trackShoutcast = status + lineBreak + Audio305717.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineBreak + Audio305717.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineBreak + Audio305717.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineBreak + Audio305717.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					} else {
						Audio305717.this.trackTitle = audioItem.title;
						Audio305717.this.trackShoutcast = "";
					}

					// Artist, album and year are blanked on this path, so onPrepareDialog hides
					// those three sections.
					Audio305717.this.trackArtist = "";
					Audio305717.this.trackAlbum = "";
					Audio305717.this.trackYear = "";
					Audio305717.this.trackDescription = audioItem.description;
					Audio305717.this.trackInfoScrollY = 0;
					Audio305717.this.showingTrackInfo = true;
					showDialog(2);
					// A live stream that returned no metadata has its URI recorded, so the next
					// request for the same URI skips the network fetch in onPrepareDialog.
					if ((metadata == null || metadata == TrackMetadata.empty()) && audioItem.type.isLiveStream() && Audio305717.this.isNewUrl(audioItem.uri)) {
						Audio305717.this.lastBadHtml = audioItem.uri;
					}
				}
			});
		}

	}

	/**
	 * Sets the shuffle mode on the local list, shuffling it when switching on. It then does the
	 * same for the service's list, saves the mode under PLAYLIST_MODE and shows the message when
	 * it is non-empty. loadShuffleMode reads the saved value back, so the preference is the value
	 * the other code uses.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		if (this.audioService != null) {
			Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = shuffleMode;
				// The service's list is shuffled separately unless it has the local list's order, as
				// when it is that same list, already shuffled above. A distinct list with the same
				// items gets its own shuffle, as only the service's order decides what plays next.
				if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the new mode is stored before this method
				// returns.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon and grey it. SHUFFLE only applies the active
	 * colour and leaves the current drawable in place.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon and the other modes use the plain repeat icon. Active
	 * colour marks ALL_TRACKS and ONE_TRACK, and the inactive colour marks OFF.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Sets the repeat mode on the service and on the local list, each when present. It then
	 * redraws the indicator, saves the mode under REPEAT_MODE in the same preferences file as the
	 * shuffle mode, and shows the message when it is non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument. Back
	 * or an outside tap goes to onDismiss instead.
	 */
	private void showConfirmDialog(String contentMessage, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onDismiss) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(contentMessage).setPositiveButton(android.R.string.ok, onConfirm).setNegativeButton(android.R.string.cancel, onConfirm).setOnCancelListener(onDismiss).create().show();
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause is shown only when the service plays this screen's list. A service playing another
		// list leaves the play button showing here.
		boolean playing = isPlaying && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			// The button views are looked up on demand, so they also work when this is called
			// before onCreate cached them.
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	private boolean isNewUrl(String url) {
		// A null URL counts as not new, so a live stream with no URI never starts a metadata
		// fetch.
		return url != null && !url.equals(this.lastBadHtml);
	}

	private boolean cachedFileExists(String uri) {
		// False while no cache service is bound, as the file path comes from that service.
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Asks the user to allow changing system settings. On OK it opens the platform's
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * with the saved request and position.
	 */
	private void requestWriteSettings(int requestID, int index) {
		this.pendingRequest = requestID;
		this.pendingIndex = index;
		DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {

			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio305717.this.pendingRequest = -1;
						Audio305717.this.pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent;
						intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						Uri packageUri = Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz");
						intent.setData(packageUri);
						Audio305717.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio305717.this.pendingRequest = -1;
						Audio305717.this.pendingIndex = -1;
				}

			}
		};
		DialogInterface.OnCancelListener onDismiss = new DialogInterface.OnCancelListener() {

			public final void onCancel(DialogInterface dialog) {
				Audio305717.this.pendingRequest = -1;
				Audio305717.this.pendingIndex = -1;
			}
		};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), onConfirm, onDismiss);
	}

	/**
	 * Hands plist to the service, first carrying over the service's current index and playback
	 * state when the service's list is equal to it. When the service's list neither matches
	 * this.playlist nor is the same as plist, the method returns early and the service keeps its
	 * own list. When the service has no list at all, plist is handed over without copying
	 * anything.
	 */
	private void syncPlaylist(Playlist plist) {
		if (this.audioService != null && plist != null) {
			Playlist audioPlaylist = this.audioService.getPlaylist();
			if (audioPlaylist != null) {
				// Playlist.prepare() is called before the comparisons below.
				Playlist.prepare();
				if (!audioPlaylist.matches(this.playlist)) {
					if (!audioPlaylist.isSameAs(plist)) {
						return;
					}

					int currentIndex = audioPlaylist.getCurrentIndex();
					// The service's own index is trusted only when the item at that index is the
					// item the service reports as current.
					boolean currentIndexOK = currentIndex != -1 && AudioItem.areSame(audioPlaylist.getItem(currentIndex), this.audioService.getCurrentItem());
					AudioItem currentItem;
					if (!currentIndexOK) {
						currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							// Otherwise the current item is looked up in plist, first as an item
							// and then by URI; -1 means it was not found and the index is left
							// alone.
							currentIndex = plist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = plist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (plist.isValidIndex(currentIndex)) {
						plist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes on the service's playback state, so saveListIndex and the
				// adapter see the service's real state.
				plist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(plist);
			this.audioService.startIndex = 0;
		}

	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * A colour of -1 takes the primary colour of the toolbar theme. Without such a theme,
	 * activeColor keeps its previous value. The inactive colour is the toolbar theme's secondary
	 * colour, with the active colour as fallback. Play, pause, previous, next and the time and
	 * title texts use the active colour; the shuffle and repeat indicators start inactive.
	 */
	private void applyColorScheme(int color) {
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			this.activeColor = color;
		}

		this.inactiveColor = this.activeColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.activeColor);
		}

		ImageView playButton = (ImageView)this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}

		TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.activeColor);
		}

		ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeColor);
		}

	}

	/**
	 * Needs mounted external storage and a valid, non-live-stream item. A ringtone (type 1) also
	 * needs a phone radio. Otherwise the item, the playlist folder and the type are sent to
	 * SetRingtoneService. Each refusal is reported with a long toast.
	 */
	private void setSoundFromTrack(int trackIndex, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem audioItem;
			if (this.playlist != null) {
				audioItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					// Live streams cannot be set as a sound; the message names the sound type
					// through getSoundTypeName.
					if (audioItem.type.isLiveStream()) {
						String message = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneNetwork() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The view is cached after the first lookup; onStop does not clear this one.
	 */
	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	/**
	 * Makes trackIndex current in the local list, then starts the service with the play action and
	 * TRACK_INDEX. startService keeps playback alive beyond the binding. The item comes from the
	 * adapter, so nothing is sent before refreshList has set one. recyclerView must already be set
	 * by onCreate.
	 */
	private void playTrack(int trackIndex) {
		AudioItem audioItem;
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached title view makes the next updateSeekBar fetch the now-playing
			// text again.
			this.trackTitleView = null;
			// When not yet bound, the play intent is also used to bind, and onServiceConnected
			// refreshes the controls.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}

	}

	/**
	 * The view is cached here; onStop does not clear it, and the blinker and stopBlinking use the
	 * same field.
	 */
	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps sound types 1, 2 and 4 to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case 1:
			return this.getString(R.string.ringtone);
		case 2:
			return this.getString(R.string.notification_sound);
		case 4:
			return this.getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can save it and onCreate can restore
	 * it.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. The new list is
	 * built without tracks and with the persisted modes, and is set as the manager's current list.
	 * The array ids go in the EXPAND intent, with the flag to save the list after expanding. The
	 * result arrives as PLAYLIST_EXPANDED in PlaylistManagerReceiver, and the refresh spinner runs
	 * until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305717_PlaylistManager.class);
		PlaylistExpander playlistExpander = new PlaylistExpander(this);
		playlistExpander.playlistId = "Audio305717/playlist_788346_504518_305717";
		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.loadShuffleMode();
		playlistExpander.repeatMode = this.loadRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Playlist newPlaylist = playlistExpander.build();
		Audio305717_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305717_track_files);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305717_track_titles);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305717_track_descriptions);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305717_track_types);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305717_playlist.json");
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshIcon();
	}

	private void refreshList() {
		// The adapter is created on the first call. Later calls swap the playlist into the
		// existing adapter.
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305717));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}

			// Restores the scroll position that saveListIndex stored in this activity's private
			// preferences; the default is the top.
			SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				int listIndex = sharedPreferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// Only on a fresh launch with both a playlist and a service: track 0 starts when the
			// service is stopped, or when it is paused on a different list. The flag is cleared
			// either way, so this runs once.
			if (this.needsInitialLoad && this.playlist != null && this.audioService != null) {
				boolean playlistIsCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					playTrack(0);
				}

				this.needsInitialLoad = false;
			}
		}

	}

	/**
	 * Reads REPEAT_MODE from the shared preferences file, with OFF as the default.
	 * RepeatMode.valueOf throws IllegalArgumentException for a stored name that is not a constant.
	 * The fallbacks to the playlist, the service and OFF apply only if no preferences object is
	 * returned.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String repeatModeName = sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String playlistMode = sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(playlistMode);
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (or 0 when none is, for which the layout manager reports
	 * -1), together with the playlist's playback state name and current index. refreshList reads
	 * listIndex back.
	 */
	private void saveListIndex() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Despite the name, the playback state is not checked: a paused or stopped service on an equal
	 * list also gives true.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 the permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private void stopBlinking() {
		// Does nothing when the time view was never found. Otherwise it leaves the time visible,
		// so stopping mid-blink never leaves it hidden.
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasPhoneNetwork() {
		boolean hasPhoneNetwork = true;
		TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
		// If the telephony service is unavailable, the device is assumed to
		// have a phone radio.
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhoneNetwork = false;
		}

		return hasPhoneNetwork;
	}

	/**
	 * Before onCreateOptionsMenu has run, the request is only remembered and the spinner starts
	 * there.
	 */
	private void showRefreshIcon() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}

	}

	/**
	 * Also drops any deferred request, so a spinner asked for before the menu existed will not
	 * appear later.
	 */
	void hideRefreshIcon() {

		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar only when none is cached, then puts it and the time label back to
	 * zero.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * The seek bar is looked up again on each call, since onStop clears it. It is enabled only
	 * while the service holds this screen's list. Max and position come from the service. The
	 * title is fetched only when its view was cleared, and the once-a-second updater starts while
	 * playing.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					int duration = this.audioService.getDuration();
					this.seekBar.setMax(duration);
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int totalTime = this.audioService.getDuration();
					if (totalTime != -1) {
						this.setTotalTime(TimeFormatter.format(totalTime));
					} else {
						this.setTotalTime("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// A new listener is installed on each call. User drags move the playback only
				// while the service holds this list, but the time label follows the thumb either
				// way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio305717.this.audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								Audio305717.this.audioService.seekTo(progress);
							}

							Audio305717.this.setCurrentTime(TimeFormatter.format(progress));
						}

					}

					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayButtons(this.audioService.isPlaying());
			} else {
				// Seeking is disabled while the service plays another list or is not connected.
				this.seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * The list is handed to the manager through its static setter before the SAVE intent is sent,
	 * so the manager has it when it handles the request. Completion comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.action.SAVE", null, this, Audio305717_PlaylistManager.class);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305717_playlist.json");
		Audio305717_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * The indicators follow the persisted preference values, not the mode fields of either
	 * playlist.
	 */
	private void setIndicators() {
		ShuffleMode shuffleMode = this.loadShuffleMode();
		this.updateShuffleIndicator(shuffleMode);
		RepeatMode repeatMode = this.loadRepeatMode();
		this.updateRepeatIndicator(repeatMode);
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio305717_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Lists the class names of this screen's parent activities from a string array resource.
	 */
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
	 * permission is now granted and a request is pending, it continues with the storage permission
	 * step; if not, the request is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			boolean canWriteSettings = this.canWriteSettings();
			if (canWriteSettings) {
				if (this.pendingRequest != -1 && this.pendingIndex != -1) {
					this.checkStoragePermission(this.pendingRequest, this.pendingIndex);
				}
			} else {
				this.pendingRequest = -1;
				this.pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the local list to the service and starts it at the list's current index, or 0
	 * without a list. Pause and stop send their actions. Previous and next go to the service when
	 * it plays this list; otherwise they only move the local current index and redraw the rows.
	 * Each command needs a connected service.
	 */
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			int position;
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					position = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else {
				Intent intent;
				if (id == R.id.prev) {
					if (this.isPlayingCurrentPlaylist()) {
						intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.next) {
					if (this.isPlayingCurrentPlaylist()) {
						intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.indicator_shuffle) {
					// The toggle reads the persisted mode, so it flips whatever setShuffleMode
					// last saved.
					ShuffleMode shuffleMode = this.loadShuffleMode();
					if (shuffleMode == ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
				} else if (id == R.id.indicator_repeat) {
					RepeatMode repeatMode = this.loadRepeatMode();
					// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
					switch (repeatMode) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
			}
		}

	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// Context items carry the list position as their item id and the action as their group id.
		// The groups 1 to 4 and 6 must match those added in onCreateTrackContextMenu.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Sound actions first need permission to write system settings, then storage
				// permission, and only then run setSoundFromTrack. The position travels with them
				// as pendingIndex.
				case 1:
					if (this.showRingtoneMenu) {
						if (this.canWriteSettings()) {
							this.checkStoragePermission(1, position);
						} else {
							this.requestWriteSettings(1, position);
						}
					}
					break;
				case 2:
					if (this.showNotificationMenu) {
						if (this.canWriteSettings()) {
							this.checkStoragePermission(2, position);
						} else {
							this.requestWriteSettings(2, position);
						}
					}
					break;
				case 3:
					if (this.showAlarmMenu) {
						if (this.canWriteSettings()) {
							this.checkStoragePermission(3, position);
						} else {
							this.requestWriteSettings(3, position);
						}
					}
					break;
				case 4:
					if (this.showShareMenu) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								// The share text goes through getNowPlayingText, which wraps even
								// an empty name in the listening_to string.
								String text = this.getNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = this.getString(R.string.listening_to, ColorResolver.resolve(this, this.defaultColor));
								}

								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", text);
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
				case 6:
					if (this.playlist != null) {
						// Only the item is stored here. showDialog(3) then runs onPrepareDialog,
						// which starts the fetch for trackInfoItem.
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							this.trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						// Downloads apply only to cacheable, non-live items. With a bound cache
						// service the download is asked for directly. Otherwise an intent starts
						// the cache service with the URI, and this group asks for auto play.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.downloadItem(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this
										.getApplicationContext(), AudioCacheService.class);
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
						AudioItem audioItem = this.playlist.getItem(position);
						// Same as group 11 but without auto play.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.downloadItem(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this
										.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling is only possible through a bound cache service; there is no
					// intent fallback.
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							this.cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					// Groups 14 and 15 both play the selected row.
					this.playTrack(position);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 15:
					this.playTrack(position);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop only act when the row is the current item of the list the
					// service is playing.
					if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					break;
				case 18:
					// For the row now playing, playback returns to the start and the cache entry
					// size is set to 0. For any other row only the cache size is reset, and only
					// when the cache service is bound. The rows are redrawn if anything changed.
					if (this.audioService != null && this.playlist != null) {
						boolean needRefresh = false;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							needRefresh = true;
							if (this.cacheService != null) {
								this.cacheService.setItemSize(this.playlist.getUri(position), 0);
							}
						} else if (this.cacheService != null) {
							this.cacheService.setItemSize(this.playlist.getUri(position), 0);
							needRefresh = true;
						}

						if (needRefresh) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							// Deleting falls back to an intent to the cache service when it is not
							// bound.
							if (this.cacheService != null) {
								this.cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this
										.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
								this.startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups go to the superclass and return its result at once.
					handled = super.onContextItemSelected(item);
					return handled;
			}

			// Every known group counts as handled, even when its conditions meant nothing was
			// done.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the controls and list and restores saved dialog and status fields. It then gets the
	 * playlist: an expandable list is loaded through the playlist manager unless that manager is
	 * already loading; otherwise the list is built from the resource arrays and shown at once.
	 * Colours are applied last.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio305717_activity_title);

		// The music controls layout is inflated into the stub, and the stub is hidden if inflation
		// gives no view.
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id the inflated root has in its own layout instead of replacing it.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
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

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Tells RecyclerView that changes to the items do not change its own size.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.defaultColor == -1) {
			this.defaultColor = ColorResolver.resolve(this);
		}

		boolean fetchingTrackInfo = false;
		// All keys read here must match the keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key string must match exactly the one used in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				fetchingTrackInfo = true;
			}

			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.needsInitialLoad = savedInstanceState == null;
		// When the manager is not already loading, this activity decides how to get the list. A
		// list that needs expanding is loaded from its saved JSON file, and the answer arrives as
		// a broadcast.
		if (!Audio305717_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305717_track_types, R.array.Audio305717_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A saved playlist file up to one day old is accepted. While track info is shown or being
				// fetched, 0 is passed instead.
				long maxAge = !this.showingTrackInfo && !fetchingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.action.LOAD", null, this, Audio305717_PlaylistManager.class);
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305717_playlist.json");
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				this.startService(intent);
			} else {
				// A list that needs no expanding is built in place from the four resource arrays,
				// so it is ready before any broadcast.
				PlaylistExpander playlistExpander = new PlaylistExpander(this);
				playlistExpander.playlistId = "Audio305717/playlist_788346_504518_305717";
				playlistExpander = playlistExpander.addTracks(this, R.array.Audio305717_track_files, R.array.Audio305717_track_titles, R.array.Audio305717_track_descriptions, R.array.Audio305717_track_types);
				playlistExpander.source = PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = this.loadShuffleMode();
				playlistExpander.repeatMode = this.loadRepeatMode();
				playlistExpander.ownerClassName = this.getClass().getName();
				this.playlist = playlistExpander.build();
				this.refreshList();
			}
		} else {
			// When the manager is already busy, the list arrives by broadcast later. A fresh
			// launch only recomputes the flags, and a restored launch keeps its saved ones.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305717_track_types, R.array.Audio305717_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio305717_PlaylistManager.isExpanding(this)) {
				this.showRefreshIcon();
			}
		}

		// The hardware volume keys adjust playback volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		this.findViewById(R.id.contentAdLayout);
		AdManager.initialize();
		// The display rotation is recorded in lastRotation.
		WindowManager windowManager = (WindowManager)this.getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		this.applyColorScheme(-1);
	}

	/**
	 * Dialog 2 shows track info. Its inflated view is kept in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState, and OK or cancel clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog. Cancelling it cancels the running fetch and removes the
	 * dialog, so the next showDialog(3) builds a new one.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int which) {
						Audio305717.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					public final void onCancel(DialogInterface dialog) {
						Audio305717.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(this.getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public final void onCancel(DialogInterface dialog) {
						if (Audio305717.this.trackInfoTask != null) {
							Audio305717.this.trackInfoTask.cancel(true);
							Audio305717.this.trackInfoTask = null;
							Audio305717.this.trackInfoItem = null;
							Audio305717.this.removeDialog(3);
						}

					}
				});
				dialog = loadingDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Share is shown on the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested earlier is started now. Without refresh
	 * the item is removed and refreshMenuItem is nulled, which makes showRefreshIcon defer.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// SHOW_AS_ACTION_ALWAYS keeps the share action on the toolbar.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshIcon();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * A fetch still running is cancelled, and the references to it and to the service are dropped.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Refresh saves the scroll position and then asks the manager to expand. Repeat items count as
	 * handled only when a playlist exists. The shuffle items set the mode but leave handled false,
	 * so the superclass also sees them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				handled = true;
				this.saveListIndex();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				handled = true;
				String text = "";
				// Share prefers the service's now-playing text, ignoring the no_track placeholder,
				// and adds the URI of a cacheable current item. It falls back to the local current
				// item, and then to the screen title.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, title);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isCacheable()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.getNowPlayingText(this.playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = this.getString(R.string.listening_to, this.getString(R.string.Audio305717_activity_title));
				}

				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				handled = true;
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
		}

		boolean result;
		if (!handled) {
			// handled is false on this branch, so the result is the superclass's answer.
			result = handled | super.onOptionsItemSelected(item);
		} else {
			result = handled;
		}

		return result;
	}

	protected void onPause() {
		super.onPause();
		// The scroll position is saved on each pause, so refreshList can restore it later.
		this.saveListIndex();
		this.retainingConfig = false;
	}

	/**
	 * For dialog 2, each section is shown only when its text is non-empty, and the title falls
	 * back to track_has_no_title. For dialog 3 the fetch starts here: live streams use
	 * StreamTrackInfoTask unless their URI was the last one without metadata, assets use
	 * AssetTrackInfoTask, and other items use RemoteTrackInfoTask.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				// title
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackTitle != null && this.trackTitle.length() > 0) {
						titleText.setText(this.trackTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				// artist
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackArtist != null && this.trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackArtist);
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

				// album
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackAlbum);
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

				//year
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackYear != null && this.trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackYear);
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

				// shoutcast info
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackShoutcast);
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

				//description
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackDescription != null && this.trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, once the scroll view
							// has its content height.
							scrollView.post(new Runnable() {

								public final void run() {
									scrollView.scrollTo(0, Audio305717.this.trackInfoScrollY);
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
		} else if (id == 3) {
			// Copied into a final local so the posted runnables below can use it.
			final AudioItem t = this.trackInfoItem;
			if (t != null) {
				if (t.type.isLiveStream()) {
					// A live stream whose URL last failed to return metadata is not fetched again;
					// only its title and description are shown. A failed lookup keeps the
					// returned page in lastBadHtml.

					if (this.isNewUrl(t.uri)) {
						this.trackInfoItem = t;
						StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305717TrackCallback(this, t));
						this.trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{t.uri});
					} else {
						this.showTrackInfo(t, TrackMetadata.empty());
					}
				} else {
					this.trackInfoItem = t;
					TrackInfoListener listener = new Audio305717TrackInfoListener(this, t);
					// Asset paths are joined with the playlist folder. Example: folder "audio" and
					// URI "001.mp3" give "audio/001.mp3"; with no folder or an empty one, the URI
					// is used as is.
					if (t.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						this.trackInfoTask = assetTask;

						String assetFile;
						try {
							assetFile = t.uri;
							String playlistFolder = this.playlist != null ? this.playlist.folder : null;
							final String assetPath;
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								assetPath = playlistFolder + "/" + assetFile;
							} else {
								assetPath = assetFile;
							}

							AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {

									public final void run() {
										String message = Audio305717.this.getString(R.string.problem_getting_track_info);
										Toast.makeText(Audio305717.this, message, Toast.LENGTH_LONG).show();
										removeDialog(3);
										Audio305717.this.showTrackInfo(t, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
						this.trackInfoTask = fileTask;
						fileTask.execute(new String[]{t.uri});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {

					public final void run() {
						String message = Audio305717.this.getString(R.string.problem_getting_track_info);
						Toast.makeText(Audio305717.this, message, Toast.LENGTH_LONG).show();
						Audio305717.this.removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * Checks the submenu items that match the persisted shuffle and repeat modes; an unknown
	 * repeat mode checks "off".
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleSubMenu;
		if (shuffleMenu != null && (shuffleSubMenu = shuffleMenu.getSubMenu()) != null) {
			ShuffleMode shuffleMode = this.loadShuffleMode();
			MenuItem shuffleModeMenuItem;
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				shuffleModeMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
			} else {
				shuffleModeMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
			}

			if (shuffleModeMenuItem != null) {
				shuffleModeMenuItem.setChecked(true);
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		SubMenu repeatSubMenu;
		if (repeatMenu != null && (repeatSubMenu = repeatMenu.getSubMenu()) != null) {
			RepeatMode repeatModeMenuItem = this.loadRepeatMode();
			int menuId;
			switch (repeatModeMenuItem) {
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

			MenuItem subMenuItem = repeatSubMenu.findItem(menuId);
			if (subMenuItem != null) {
				subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 map to sound types 1, 2 and 4, applied to pendingIndex when the first
	 * result is granted. The pending pair is cleared afterwards whatever the outcome, including
	 * for codes passed to the superclass.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSoundFromTrack(this.pendingIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSoundFromTrack(this.pendingIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSoundFromTrack(this.pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequest = -1;
		this.pendingIndex = -1;
	}

	protected void onRestart() {
		super.onRestart();
		// Ad refresh on restart happens only for expandable playlists.
		if (this.playlistExpandable) {
			AdManager.refresh();
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * trackInfoItem is saved only while a fetch is under way, which onCreate uses to shorten the
	 * playlist file's accepted age. The dialog's scroll offset is read from the live view only
	 * while the info dialog shows.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the playback service with the START action and player type 0, unless bound or already
	 * binding, then binds the cache service. It registers the receivers for playback, ringtone and
	 * playlist broadcasts. The final updateSeekBar usually runs before the connection arrives, so
	 * onServiceConnected refreshes it again.
	 */
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		Intent serviceIntent;
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
			this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound so that its connection switches it to this screen's cache.
		if (!this.cacheBound) {
			// bindService returns whether the bind request was accepted, so cacheBound can be true
			// before the connection is delivered.
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The same variable holds each of the three filters in turn.
		IntentFilter ringtoneFilter;
		if (this.audioServiceReceiver == null) {
			ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
			ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, ringtoneFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistReceiver == null) {
			ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, ringtoneFilter);
			}
		}
		this.updateSeekBar();
	}

	protected void onStop() {
		super.onStop();
		// An expandable list is saved on each stop unless the manager is already saving.
		if (this.playlistExpandable && !Audio305717_PlaylistManager.isSaving(this)) {
			this.savePlaylistState();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was sent but not yet connected.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheService = null;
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

		// Cached views are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		// onServiceConnected starts the blinking again after the next bind when playback is paused.
		this.stopBlinking();
		this.hideRefreshIcon();
	}

	/**
	 * A background of -1 leaves the controls bar as it is. The foreground colour goes to
	 * applyColorScheme, where -1 again means the theme colours.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyColorScheme(foregroundColor);
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		// The screen uses the audio_main layout.
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles playback broadcasts, but only while the service holds this screen's list.
	 * STATE_CHANGED updates the buttons, blinking, progress and title for the new state and then
	 * redraws the rows. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the
	 * title. ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			int progress;
			String action = intent.getAction();
			if (Audio305717.this.isPlayingCurrentPlaylist()) {
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant: valueOf throws on null
					// or an unknown name.
					PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Paused:
							Audio305717.this.updatePlayButtons(false);
							Audio305717.this.startBlinking();
							break;
						case Playing:
							Audio305717.this.updateSeekBar();
							Audio305717.this.updatePlayButtons(true);
							Audio305717.this.stopBlinking();
							break;
						// While preparing, the new track's title is shown and progress goes back
						// to zero; pause is shown already.
						case Preparing:
							if (Audio305717.this.audioService != null) {
								Audio305717.this.setTrackTitle(Audio305717.this.audioService.getNowPlayingText());
							}

							Audio305717.this.updatePlayButtons(true);
							Audio305717.this.stopBlinking();

							if (Audio305717.this.seekBar != null) {
								Audio305717.this.seekBar.setProgress(0);
							}

							Audio305717.this.setCurrentTime("0:00");
							break;
						case Stopped:
							Audio305717.this.resetProgress();
							Audio305717.this.updatePlayButtons(false);
							Audio305717.this.stopBlinking();

							// After a stop the title is cleared unless it already shows the
							// no_track text.
							if (Audio305717.this.statusText != null && !Audio305717.this.statusText.equals(Audio305717.this.getString(R.string.no_track))) {
								Audio305717.this.setTrackTitle("");
							}
							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = Audio305717.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio305717.this.seekBar != null) {
						progress = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
						Audio305717.this.seekBar.setProgress(progress);
						Audio305717.this.setCurrentTime(TimeFormatter.format(progress));
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
					if (nowPlaying != null && nowPlaying.length() != 0) {
						// While stopped, a new non-empty text is blanked unless the title already
						// shows no_track; an empty text becomes no_track.
						if (Audio305717.this.audioService != null && Audio305717.this.audioService.getState() == PlaybackState.Stopped && Audio305717.this.statusText != null &&
								!Audio305717.this.statusText.equals(Audio305717.this.getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = Audio305717.this.getString(R.string.no_track);
					}

					Audio305717.this.setTrackTitle(nowPlaying);
				} else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
						&& "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio305717.this.setTrackTitle(errorMessage);
					}
				}
			}

		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces the local one but
	 * keeps the persisted modes, is synced with the service and shown. It is handed to the service
	 * when the service had no list or an equal one. A missing saved file leads to an expand, and
	 * an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it compares the service's list
				// with the old local list.
				boolean playlistIsCurrent = Audio305717.this.audioService != null && (Audio305717.this.audioService.getPlaylist() == null || Audio305717.this.audioService.getPlaylist()
						.isSameAs(Audio305717.this.playlist));
				// The modes are read from preferences before the swap and set onto the new list,
				// so the user's choices win over those stored in the file.
				RepeatMode oldRepeatMode = Audio305717.this.loadRepeatMode();
				ShuffleMode oldShuffleMode = Audio305717.this.loadShuffleMode();
				Playlist refreshedPlaylist = Audio305717_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					Audio305717.this.playlist = refreshedPlaylist;
					Audio305717.this.playlist.repeatMode = oldRepeatMode;
					Audio305717.this.playlist.shuffleMode = oldShuffleMode;
					Audio305717.this.syncPlaylist(Audio305717.this.playlist);
					Audio305717.this.refreshList();
					Audio305717.this.setIndicators();
					// The loaded list is saved straight back through the manager.
					Audio305717.this.savePlaylistState();
					if (playlistIsCurrent) {
						Audio305717.this.audioService.setPlaylist(Audio305717.this.playlist);
						Audio305717.this.audioService.startIndex = 0;
					}

					Audio305717.this.updateSeekBar();
					// A service paused on this list gets the blinking time after the reload.
					if (Audio305717.this.audioService != null && Audio305717.this.isPlayingCurrentPlaylist() && Audio305717.this.audioService.getState() == PlaybackState.Paused) {
						Audio305717.this.startBlinking();
					}
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved list exists, it is rebuilt by expanding the resource
				// arrays.
				Audio305717.this.expandPlaylist();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsCurrent = Audio305717.this.audioService != null && (Audio305717.this.audioService.getPlaylist() == null || Audio305717.this.audioService.getPlaylist()
						.isSameAs(Audio305717.this.playlist));
				RepeatMode oldRepeatMode = Audio305717.this.loadRepeatMode();
				ShuffleMode oldShuffleMode = Audio305717.this.loadShuffleMode();
				Playlist expandedPlaylist = Audio305717_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio305717.this.playlist = expandedPlaylist;
					Audio305717.this.playlist.repeatMode = oldRepeatMode;
					Audio305717.this.playlist.shuffleMode = oldShuffleMode;
					Audio305717.this.syncPlaylist(Audio305717.this.playlist);
					Audio305717.this.refreshList();
					Audio305717.this.setIndicators();
					if (playlistIsCurrent) {
						Audio305717.this.audioService.setPlaylist(Audio305717.this.playlist);
						Audio305717.this.audioService.startIndex = 0;
					}
				}

				// The spinner is hidden even when the manager had no list to return.
				Audio305717.this.hideRefreshIcon();
			} else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				if (extra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING:
							Audio305717.this.hideRefreshIcon();
							break;
						default:
					}
				}
			}

		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background and returns whether any entry
	 * changed. It reads activity fields from a worker thread, and activity must be assigned before
	 * execute, since doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio305717 activity;

		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				// Complete entries are reset when caching is off or their file is missing. With
				// auto download on, queued cacheable items are downloaded. PLAYING and STREAMING
				// marks are moved to STOPPED for items that are not current.
				boolean usingCache = CachePreferences.isCacheEnabled();
				boolean autoCache = CachePreferences.isAutoDownloadEnabled();
				int playlistSize;
				if (this.activity.audioService != null) {
					boolean playingCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() is compared against instead
					// of the service's item.
					AudioItem currentItem = playingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					playlistSize = this.activity.playlist.size();
					changed = false;
					// The loop also checks isCancelled, so onStop's cancel ends it early.
					for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (this.activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								// a complete entry is reset when caching is off or its file is gone
								if (cacheItem.complete && !(usingCache && this.activity.cachedFileExists(uri))) {
									this.activity.cacheService.setItemComplete(uri, false);
									changed = true;
								}

								CacheState cacheState = cacheItem.state;
								if (autoCache && cacheState == CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										this.activity.cacheService.downloadItem(audioItem.uri, false, false);
									}
								} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrentItem)) {
									this.activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's status is set after any reset above, so it ends
							// up matching the service: STREAMING or PLAYING while playing, PAUSED
							// while paused.
							if (playingCurrentPlaylist && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the completeness check runs; no statuses or downloads
					// are touched.
					playlistSize = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (this.activity.cacheService.containsItem(uri) && this.activity.cacheService.getCacheItem(uri).complete
									&& !(usingCache && this.activity.cachedFileExists(uri))) {
								this.activity.cacheService.setItemComplete(uri, false);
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

		/**
		 * The rows are redrawn only for a task that finished uncancelled with changes and while
		 * the list view exists.
		 */
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
