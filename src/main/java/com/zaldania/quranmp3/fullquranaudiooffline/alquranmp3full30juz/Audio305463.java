/*
 * Hosts a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * a seek bar and a scrolling track list. Playback is delegated to a bound AudioService, downloads
 * and cache records to a bound AudioCacheService, and loading, expanding and saving of the
 * playlist to Audio305463_PlaylistManager, which is driven by start-service intents and answers
 * with broadcasts. onCreate builds the list directly from resource arrays or asks the manager to
 * load it. onStart binds both services and registers the broadcast receivers, and onStop saves,
 * unbinds and unregisters, so service-driven UI updates arrive only between those two calls. The
 * playlist, audioService and cacheService fields are shared by every handler, and most handlers
 * tolerate a null service because binding completes asynchronously.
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

/**
 * The activity is its own click listener for the transport buttons, its own row-click listener and
 * its own track context-menu provider, so every user action on the list or controls ends in a
 * method of this class.
 */
public class Audio305463 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Turns AudioService broadcasts into seek bar, time, title and play/pause updates; it is
	 * registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service currently holds this activity's
			// playlist, so progress or titles from another playlist never overwrite this screen.
			if (Audio305463.this.isPlayingCurrentPlaylist()) {
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant and NullPointerException when the extra is missing,
					// so the service must always send a valid state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Stopped:
							// seekBar is nulled in onStop, so it is looked up again here before
							// the reset to zero.
							if (Audio305463.this.seekBar == null) {
								Audio305463.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (Audio305463.this.seekBar != null) {
								Audio305463.this.seekBar.setProgress(0);
							}
							Audio305463.this.setCurrentTimeText("0:00");

							Audio305463.this.updatePlayPauseButtons(false);
							// When stopped, the current-time label starts blinking through
							// blinkController, whose runnable alternates the label between visible
							// and invisible.
							if (Audio305463.this.blinkController != null && Audio305463.this.currentTimeView != null) {
								Audio305463.this.blinkController.start();
								Audio305463.this.currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked unless it already shows the "no track" text, so
							// a stopped player leaves either that placeholder or an empty title.
							if (Audio305463.this.statusText != null && !Audio305463.this.statusText.equals(getString(R.string.no_track))) {
								Audio305463.this.setTrackTitle("");
							}
							break;
						case Preparing:
							// While preparing, the title is taken straight from the service so the
							// new track name shows before playback begins, and the pause button is
							// shown early.
							if (Audio305463.this.audioService != null) {
								Audio305463.this.setTrackTitle(Audio305463.this.audioService.getNowPlayingText());
							}
							Audio305463.this.updatePlayPauseButtons(true);
							if (Audio305463.this.blinkController != null) {
								if (Audio305463.this.currentTimeView != null) {
									Audio305463.this.blinkController.start();
									Audio305463.this.currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (Audio305463.this.seekBar != null) {
								Audio305463.this.seekBar.setProgress(0);
							}
							Audio305463.this.setCurrentTimeText("0:00");
							break;
						case Playing:
							// updatePlaybackUi sets the seek bar maximum from the new track's
							// duration and, because the service is now playing, schedules
							// progressUpdater to tick the bar every second.
							Audio305463.this.updatePlaybackUi();
							Audio305463.this.updatePlayPauseButtons(true);

							if (Audio305463.this.blinkController != null) {
								if (Audio305463.this.currentTimeView != null) {
									Audio305463.this.blinkController.stop();
									Audio305463.this.currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Pausing stops the blink and pins the time label visible, so the paused
						// position is shown steadily, unlike the blinking 0:00 of the stopped
						// state.
						case Paused:
							Audio305463.this.updatePlayPauseButtons(false);
							if (Audio305463.this.blinkController != null) {
								Audio305463.this.blinkController.stop();
							}
							if (Audio305463.this.currentTimeView != null) {
								Audio305463.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						default:
							break;
					}
					// Every state change redraws the whole list so each row can reflect the new
					// playback state of the current track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio305463.this.seekBar != null) {
						// The position extra is in the same units as the seek bar maximum, which
						// updatePlaybackUi takes from getDuration, and TimeFormatter turns it into
						// the displayed time.
						int seekTo = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
						Audio305463.this.seekBar.setProgress(seekTo);
						Audio305463.this.setCurrentTimeText(TimeFormatter.format(seekTo));
					}
				}
				else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
					// A missing or empty now-playing text is replaced by the "no track" string so
					// the title view is never left blank by this path.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio305463.this.getString(R.string.no_track);
					}
					else if (Audio305463.this.audioService != null) {
						// A stopped service keeps the title empty, matching the Stopped branch
						// above, unless the title is already the "no track" text.
						if (Audio305463.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (Audio305463.this.statusText != null && !Audio305463.this.statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					Audio305463.this.setTrackTitle(nowPlayingText);
				}
				else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
						&& "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
					// Only a non-null error message replaces the title; an ERROR broadcast without
					// a message leaves the current title showing.
					String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio305463.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to Audio305463_PlaylistManager results: LOADED and EXPANDED adopt the manager's
	 * current playlist, NOT_LOADED falls back to expanding the playlist from resources, and ERROR
	 * with status ERROR_EXPANDING ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = false;
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is computed before the playlist field is replaced, because it must
				// compare the service's playlist with the old one; after the assignment it would
				// compare against the newly loaded playlist.
				updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Repeat and shuffle come from the shared preferences, so the user's saved modes
				// override whatever modes the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio305463_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track and state into the
					// new playlist before the list view is rebuilt from it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back through the manager, which keeps the
					// stored file in step with the modes just applied.
					savePlaylist();
					// When the service had no playlist or held the previous instance of this one,
					// it is handed the new instance even if syncServicePlaylist returned early.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					// A paused service on this playlist must not leave the time label blinking, so
					// the blink is stopped after the UI refresh.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.stop();
							}
						}
					}
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded from its saved file is rebuilt by expansion;
				// the manager later answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as the LOADED branch, but without savePlaylist, since
				// expandPlaylist asks the manager to save after expanding.
				updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio305463_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops even when the manager has no current playlist, so
				// the spinner cannot stay on after a failed expansion.
				stopRefreshAnimation();
			} else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status name must match a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING has an effect, other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

	@SuppressWarnings("unused")
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache records with the playlist off the UI thread: complete records whose file
	 * cannot be confirmed are marked incomplete, queued items may be downloaded, and playing or
	 * streaming states are moved to the track the service is really on; onPostExecute redraws the
	 * list only if something changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be set before execute, since doInBackground dereferences it without a check.
		 */
		Audio305463 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean updateUI = false;

			// Nothing is checked until both the playlist and the cache service exist; the task
			// then returns false and the list is not redrawn.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDelete = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, a placeholder item is used as the
					// current one so no track of this playlist counts as current.
					AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on every track so onStop's cancel(true) ends a
					// long scan early.
					for (int index = 0; index < trackCount && !this.isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.complete) {
									// fileExists is true only when the cache is enabled and the
									// file is on disk; for example, with the cache disabled a
									// complete record is always marked incomplete, even if its
									// file is present.
									boolean fileExists = autoDelete && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
									if (!fileExists) {
										activity.cacheService.setItemComplete(url, false);
										updateUI = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded only with auto-download on, and
								// never for live streams or items that are not cacheable; the two
								// false flags are passed straight through to downloadItem.
								if (autoDownload && CacheItem.CacheState.QUEUED.equals(state)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadItem(url, false, false);
									}
								}
								else if (CacheItem.CacheState.PLAYING.equals(state) || CacheItem.CacheState.STREAMING.equals(state)) {
									// If we're playing a different playlist now, then the state cannot be "playing"
									// or "streaming"
									if (!samePlaylist || !isCurrent) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										updateUI = true;
									}
								}
							}
							// The current track's state is set from the service even if the cache
							// had no record for it: STREAMING or PLAYING while playing, PAUSED
							// while paused, and unchanged when stopped.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										updateUI = true;
									}
									else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										updateUI = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updateUI = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service no playback states are touched; only the
					// complete-versus-file check runs.
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !this.isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.complete) {
									boolean fileExists = autoDelete && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
									if (!fileExists) {
										activity.cacheService.setItemComplete(url, false);
										updateUI = true;
									}
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(updateUI);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the
			// isCancelled test is a second guard before the list is touched.
			if (!this.isCancelled() && result.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static boolean autoPlayPending = true;
	/**
	 * Shared by all instances of this activity; it answers isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private int toolbarColor;
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the "no track" string by the receiver.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	/**
	 * Content view of track info dialog 2, kept so onPrepareDialog and onSaveInstanceState can
	 * reach its text and scroll views.
	 */
	private View trackInfoView;
	/**
	 * Contents of track info dialog 2, filled by showTrackInfoDialog and saved and restored across
	 * recreation so the dialog can be rebuilt after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; non-null only while progress dialog 3 is up, and
	 * saved as "GettingTrackInfo".
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch came back empty; isNewHtml compares against
	 * it so that stream is not fetched again.
	 */
	volatile String lastBadHtml;
	private CacheLoader cacheCallback;
	/**
	 * Not started in the shown code; onStop cancels it if it is set.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean cacheBound;
	private boolean playlistExpandable;
	/**
	 * True only when onCreate ran without saved state; the first of refreshPlaylistView or
	 * onServiceConnected that has both a playlist and a service uses it to start track 0 and
	 * clears it.
	 */
	private boolean needsInitialSync;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that an animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh action appears in the options menu, set when the playlist is expandable.
	 */
	private boolean refreshActionVisible;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int defaultTheme = -1;
	/**
	 * Pending ringtone, notification or alarm request (codes 1, 2, 3) and its track, held across
	 * permission prompts and the settings screen; -1 means none pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so a new message replaces the shown text.
	 */
	private Toast toast = null;
	/**
	 * Starting colors only; applyToolbarColors replaces both from the toolbar theme or swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	@SuppressWarnings("FieldCanBeLocal")
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested, before the connection arrives, so onStart does not bind
	 * twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Gate the matching context menu entries and their handlers.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the current-time blink, toggled by blinkController's runnable.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so runnables posted to it run on the UI thread; dialog changes
	 * from track info results go through it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Display rotation recorded in onCreate; -1 until read.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share text for a track: the URI alone when there is no title, otherwise the title
	 * with a parenthesised list of artist, album and year, followed by the URI when hasUrl is
	 * true, all wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// For title "A", artist "B", no album and year "2000", this builds "A (B, 2000)";
				// with only an album "C" it builds "A (C)".
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				else {
					text = title;
				}

				// In the titled case the URI is appended only when hasUrl is true, while the
				// untitled case uses any non-empty URI without that test.
				if (item.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of the ringtone, notification and alarm flow: records the pending request, then
	 * asks for storage write permission (with a rationale dialog when Android advises one) or, if
	 * already granted, acts at once; a granted prompt continues in onRequestPermissionsResult,
	 * which reads pendingTrackIndex.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field, which was set
										// at the top of this method, so the permission result
										// carries the same code 1, 2 or 3.
										ActivityCompat.requestPermissions(Audio305463.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Any answer but OK, and cancelling the dialog, drops the
										// pending request so a later permission result cannot act
										// on a stale track.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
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
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
			// nothing but still clears the pending state.
			switch (requestCode) {
				case 1:
					this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Fills dialog 2 from fetched metadata: the in-flight task is cleared at once, and on the UI
	 * thread progress dialog 3 is removed, the title and stream statistics are built, and dialog 2
	 * is shown.
	 */
	void showTrackInfoDialog(AudioItem item, final TrackMetadata metadata) {
		final AudioItem finalItem = item;
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio305463.this.removeDialog(3);
					// The identity test with TrackMetadata.empty() treats the shared empty
					// instance like a null result: the dialog then shows only the item title and
					// description.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = finalItem.title;
						trackInfoShoutcast = "";
					}
					else {
						String crlf = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = finalItem.title + crlf + crlf + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = finalItem.title;
						}
						// A status of 0 reads as offline and any other value as online; the
						// listener, peak, maximum and bitrate lines follow, one per line
						// separator.
						trackInfoShoutcast = (metadata.status == 0) ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
						trackInfoShoutcast += crlf;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast += crlf;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast += crlf;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast += crlf;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio305463.this.showDialog(2);

					// A live stream whose metadata came back empty is remembered, so the next info
					// request for it shows the dialog at once without fetching.
					if ((metadata == null || metadata == TrackMetadata.empty()) && finalItem.type.isLiveStream() && Audio305463.this.isNewHtml(finalItem.uri)) {
						lastBadHtml = finalItem.uri;
					}
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the current icon, while the other modes also reset it to the plain
	 * shuffle drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the shuffle mode to this activity's playlist and to the service's playlist, repaints
	 * the indicator, stores the mode under PLAYLIST_MODE and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					// The service's playlist is reshuffled only when hasSameOrder reports its
					// order differs from the activity's, so a copy already in the new order keeps
					// it.
					if (!playlist.hasSameOrder(this.playlist)) {
						playlist.shuffle();
					}
				}
				else {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Same preferences file and keys that getShuffleMode and getRepeatMode read; commit writes
		// synchronously, so the next read sees the new mode.
		SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The theme color filter is overridden by the next line, so ALL_TRACKS ends
					// tinted with activeColor like ONE_TRACK.
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, repaints the indicator and stores
	 * it under REPEAT_MODE so getRepeatMode returns it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; back or
	 * outside taps go to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button appears only when playing and the service holds this playlist; in every
		// other case the play button is shown.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URI except the last stream whose metadata fetch came back empty.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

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
	 * First step when Android 6 or later has not granted system-settings writes: after
	 * confirmation the system write-settings screen opens with request code 50, and
	 * onActivityResult resumes the flow with the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Launch System Preference
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings page for this app alone.
								intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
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

	// Hands the given playlist to the service, carrying over the service's current track and state
	private void syncServicePlaylist(Playlist playlist) {
		// Nothing happens without both a service and a playlist; when the service has no playlist,
		// the new one is handed over directly.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist does not match the activity's current one and is not
				// the same playlist either, the service is left playing its own list and is not
				// given this one.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					int curIndex = servicePlaylist.getCurrentIndex();
					// The index is recomputed when the service has none or its item differs from
					// the service's current item: first by item identity, then by URI; for
					// example, if the playing track's URI now sits at index 7 of the new list, 7
					// becomes current.
					if (curIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(curIndex), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							curIndex = playlist.indexOf(item);
							if (curIndex == -1) {
								curIndex = playlist.indexOfUri(item.uri);
							}
						}
						else {
							curIndex = -1;
						}
					}

					if (playlist.isValidIndex(curIndex)) {
						playlist.setCurrentIndex(curIndex);
					}
				}

				// The new playlist takes the service's playback state, so rows and the saved
				// playerState match what the service is doing.
				playlist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * A defaultColor of -1 means the active color comes from the toolbar theme's primary color;
	 * the inactive color is the theme's secondary color, falling back to the active one. Both are
	 * then applied to every control.
	 */
	private void applyToolbarColors(int defaultColor) {
		if (defaultColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
			}
		} else {
			this.activeColor = defaultColor;
		}

		this.inactiveColor = this.activeColor;
		int index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (index != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, index), this.activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.activeColor);
		}
	}

	@SuppressWarnings("Convert2Lambda")
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The service instance is taken from the reference held by ServiceBinder, so the
			// activity calls it directly rather than through intents.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused service keeps the time label steady rather than blinking.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.stop();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds this same playlist, the activity switches to the
				// service's instance so both share one object and the adapter shows it; a
				// different non-empty playlist in the service is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// A service with no playlist, or an empty one, receives this activity's
					// playlist without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// needsInitialSync is true only for a fresh launch, with no saved state. It then
				// starts track 0 once.
				// As in refreshPlaylistView, a service playing or paused on this same playlist is left alone.
				if (needsInitialSync) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					needsInitialSync = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	@SuppressWarnings("Convert2Lambda")
	private ServiceConnection cacheConnection =  new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// switchCache points the cache service at this activity's own cache record file.
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("Audio305463_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Dropping cacheService makes the context menu fall back to sending download and
			// delete intents.
			cacheBound = false;
			cacheService = null;
			cacheCallback = null;
		}
	};

	/**
	 * Final step of the sound flow: with external storage mounted, a valid non-live track and, for
	 * ringtones, a phone radio, SetRingtoneService is started with the item, playlist folder and
	 * sound type; every failed check shows a long toast instead.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		boolean externalExists = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalExists) {
			if (this.playlist != null) {
				AudioItem item = (this.playlist.isValidIndex(trackIndex)) ? this.playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundTypeName = getSoundTypeName(soundType);
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						// Warn that ringtones can only be set if a cellular connection works
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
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
			String soundTypeName = getSoundTypeName(soundType);
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Starts a track by index: the playlist cursor moves, the service receives the playlist and a
	 * play intent with TRACK_INDEX, and if the service is not yet bound a bind is requested. With
	 * no service, only the cursor moves.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		// recyclerView must have been set in onCreate; the adapter supplies the item used to check
		// the index is valid.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the title view makes updatePlaybackUi look it up again and reset the
				// title from the service's now-playing text.
				this.trackTitleView = null;
				if (!this.serviceBound) {
					this.serviceBindRequested = true;
					bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from resources: a playlist built without addTracks,
	 * carrying the id and current modes, becomes the manager's current one, then EXPAND is sent
	 * with the four resource array ids. PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305463_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio305463/playlist_788346_504518_305463";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		Audio305463_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305463_track_files);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305463_track_titles);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305463_track_descriptions);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305463_track_types);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305463_playlist.json");
		// SAVE_AFTER_EXPANDING is why the EXPANDED branch of the receiver does not call
		// savePlaylist.
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, scrolls to the row saved by
	 * savePlaybackPosition, and performs the one-time initial sync.
	 */
	private void refreshPlaylistView() {
		RecyclerView.Adapter adapter;
		if (this.recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305463);
				this.recyclerView.setAdapter(adapter);
			}
			else {
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(this.playlist);
				}
			}
			android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (this.needsInitialSync && this.playlist != null && audioService != null) {

				boolean matchesCurrentService = this.playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so track 0 starts when the service is stopped, or
				// paused on another playlist; a service playing anything, or paused on this
				// playlist, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !matchesCurrentService) {
					playTrackAt(0);
				}

				this.needsInitialSync = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; valueOf throws on a stored name that is not a
	 * constant. The fallbacks to the playlist, the service and OFF apply only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String name = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else {
				if (this.audioService != null) {
					repeatMode = this.audioService.getRepeatMode();
				}
				else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern for PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String name = preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else {
				if (this.audioService != null) {
					shuffleMode = this.audioService.getShuffleMode();
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) for refreshPlaylistView,
	 * plus the playlist's playback state and current index; nothing is written without a layout
	 * manager.
	 */
	private void savePlaybackPosition() {
		if (this.layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				android.content.SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					Playlist playlistInstance = this.playlist;
					if (playlistInstance != null) {
						// playbackState must be non-null here, since name() is called on it
						// directly.
						editor.putString("playerState", playlistInstance.playbackState.name());
						editor.putInt("currentTrack", playlistInstance.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Central gate used by the receiver, the buttons and the seek bar: true only when a service is
	 * bound and it holds this same playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null &&
			   this.playlist != null &&
			   this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Android 6 and later need the user's permission to change system settings such as
		// ringtones; earlier versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a device reporting
		// PHONE_TYPE_NONE loses the ringtone option.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the refresh item does not exist yet, the request is stored in refreshAnimating and
	 * onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimating = false;
		}
		else {
			this.refreshAnimating = true;
		}
	}

	void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305463_activity_title);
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
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone radio, matching the check in setAsSound.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen: if writing is now allowed and a
		// request is pending, the flow continues with the storage permission step, otherwise the
		// request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) { // Item selected from context menu
		boolean result = false;

		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			result = true;
			int menuGroup = item.getGroupId();
			switch (menuGroup) {
			case 6:
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						// Storing the item before showDialog(3) matters: onPrepareDialog reads
						// pendingTrackItem to start the fetch.
						this.pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				if (this.ringtoneMenuEnabled) {
					// With settings writes allowed the flow goes straight to the storage
					// permission step; otherwise the settings screen comes first and
					// onActivityResult continues it.
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (this.shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String description = describeTrack(selectedItem);
							if (description.length() == 0) {
								String noTrack = ColorResolver.resolve(this, defaultTheme);
								description = getString(R.string.listening_to, noTrack);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 14:
				this.playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (this.audioService != null && playlist != null) {
					// Pause and stop are sent only when the chosen row is the current track of the
					// playlist the service holds, so acting on another row does nothing.
					boolean canPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (canPause) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			case 17:
				if (this.audioService != null && playlist != null) {
					boolean canStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (canStop) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			case 18:
				if (this.audioService != null && playlist != null) {
					boolean canStop = playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (canStop) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
					}
					// The list is redrawn when the current track was rewound or the cache service
					// could reset the size; for example, a non-current row with the cache service
					// bound still gets its size set to 0 and a redraw.
					boolean deletedItem = canStop;
					if (this.cacheService != null) {
						this.cacheService.setItemSize(playlist.getUri(trackIndex), 0);
						deletedItem = true;
					}
					if (deletedItem) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					// Downloads skip live streams and items that are not cacheable; with the cache
					// service unbound, the request goes as an intent so it still reaches
					// AudioCacheService.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadItem(selectedItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							// The third argument true here, and the AUTOPLAY extra below, differ
							// from group 12 only in asking for playback after download.
							this.cacheService.downloadItem(selectedItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 13:
				// Cancel needs a bound cache service; no intent fallback is used for it.
				if (playlist != null && this.cacheService != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						this.cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(selectedItem.uri);
						}
						else {
							Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				result = false;
				break;
			}
		}

		return result || super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int index) {
		// Negative indices, such as a row without a position, are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands over this playlist and starts its current index, which is -1 when
					// the playlist has no current track and 0 only when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					int index = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next are done by the service;
				// otherwise only the playlist cursor moves and the list is redrawn, without any
				// playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.refreshActionVisible);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the "no title" text rather than a blank line.
					if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					}
					else {
						titleText.setText(this.trackInfoTitle);
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the dialog is laid out; before that
						// the saved offset would be lost.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		}
		else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (pendingTrackItem != null) {
				// A live stream is fetched only if it differs from the last stream with empty
				// metadata; a repeat shows the dialog at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305463TrackCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfoDialog(item, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackItem = item;
					TrackInfoListener listener = new Audio305463TrackInfoListener(this, item);
					// Asset tracks are read from the app's assets, prefixed by the playlist folder
					// when one is set; for example, folder "audio" and URI "a.mp3" open
					// "audio/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String file = item.uri;
							if (this.playlist != null && this.playlist.folder != null &&
									!"".equals(this.playlist.folder)) {
								file = this.playlist.folder + "/" + file;
							}
							AssetFileDescriptor afd = getAssets().openFd(file);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoDialog(item, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// Without a pending item, for example after cancel, the progress dialog is removed
				// on the next UI loop pass.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState find the same views while the dialog exists.
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear showingTrackInfo, so a later save does not ask
						// for the dialog back.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface di) {
					// Cancelling the progress aborts the fetch, drops the pending item and removes
					// dialog 3; a cancel with no task leaves the dialog to be removed elsewhere.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		int menuResource = R.menu.audio_list_options_menu;
		inflater.inflate(menuResource, menu);
		// Share is forced into the toolbar when enabled and removed from the menu otherwise.
		if (this.shareActionEnabled) {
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
		// The refresh item is kept only for an expandable playlist, and a pending animation is
		// replayed now that the item exists; otherwise refreshMenuItem is nulled so the animation
		// calls do nothing.
		if (this.refreshActionVisible) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved before expanding so refreshPlaylistView can return to
			// it once the new list arrives.
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.share:
			result = true;
			String description = "";
			// The share text prefers the service's now-playing title (unless it is the "no track"
			// text) plus the track URI, then the playlist's current track through describeTrack,
			// and finally the activity title.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null) {
					if (track.hasUrl()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += track.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem track = playlist.getCurrentItem();
				description = describeTrack(track);
			}
			if (description.length() == 0) {
				String noTrack = getString(R.string.Audio305463_activity_title);
				description = getString(R.string.listening_to, noTrack);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
			startActivity(intent);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_single:
			// The repeat items apply only when a playlist exists; otherwise the selection falls
			// through to super.
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			result = true;
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 continue the sound flow with the remembered track only if permission was
		// granted; the pending request is cleared in every case afterwards.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int defaultColor) {
		// A swatch of -1 means none, and the controls keep their background; the colors are always
		// reapplied.
		if (swatchRgb != -1) {
			this.toolbarColor = swatchRgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(defaultColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio305463_activity_title);

		// The controls layout is inflated into the ViewStub in place of its id, so the buttons
		// below can be found.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain the recycler, since it is used without a null check here and by
		// later methods.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (this.defaultTheme == -1) {
			this.defaultTheme = ColorResolver.resolve(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the track info dialog contents, the bad-stream URI, the title and the refresh
		// flags saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (this.pendingTrackItem != null);
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshActionVisible = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch may auto-play track 0; recreation after rotation keeps whatever the
		// service is doing.
		this.needsInitialSync = (savedInstanceState == null);

		// If the manager is not already busy with this playlist, an expandable one is requested
		// with LOAD and arrives through the receiver, while a fixed one is built here from the
		// four resource arrays and shown at once.
		if (!Audio305463_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305463_track_types, R.array.Audio305463_track_files);
			if (this.playlistExpandable) {
				this.refreshActionVisible = true;
				// maxAge is one day (86,400,000 ms) normally and 0 while the track info dialog is
				// shown or being fetched.
				long maxAge = (!this.showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
				Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.action.LOAD", null, this, Audio305463_PlaylistManager.class);
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305463_playlist.json");
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio305463/playlist_788346_504518_305463";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio305463_track_files,
						R.array.Audio305463_track_titles,
						R.array.Audio305463_track_descriptions,
						R.array.Audio305463_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				this.playlist = tracksBuilder.build();
				this.refreshPlaylistView();
			}
		}
		else {
			// When the manager is already loading, only the flags are set and the animation
			// restarted if it is expanding; its broadcast will deliver the playlist.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305463_track_types, R.array.Audio305463_track_files);
				this.refreshActionVisible = this.playlistExpandable;
			}
			if (Audio305463_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.initialize();

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being recreated for a configuration change and cleared again in
		// onPause.
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position is saved on every pause so the next refreshPlaylistView can scroll
		// back to it.
		savePlaybackPosition();
		this.configRetained = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The bind is asked only once until onStop; the START action and player type 0 travel in
		// the bind intent.
		if (!this.serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
									   null, this, AudioService.class)
								.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
			// cacheBound is set right after the bind request rather than waiting for the
			// connection, so a second onStart does not bind again.
			this.cacheBound = true;
		}
		// Receivers live only from onStart to onStop; broadcasts sent while stopped are missed, so
		// updatePlaybackUi at the end reads the current state directly from the service.
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (this.playlistExpandable) {
			if (!Audio305463_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding uses the same connection objects passed to bindService; both flags are cleared
		// so the next onStart binds afresh.
		if (this.serviceBound || this.serviceBindRequested) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheService = null;
		}

		if (this.audioReceiver != null) {
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the activity restarts.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A track info fetch still running is cancelled so it cannot post into a destroyed
		// activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		if (this.blinkController != null) {
			this.blinkController.stop();
		}

		this.audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The playlist is published as the manager's current one before the SAVE intent is sent,
	 * because the manager reads it from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.action.SAVE",
				null, this, Audio305463_PlaylistManager.class);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305463_playlist.json");
		Audio305463_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Refreshes the seek bar, times, title and buttons from the service; the bar is disabled
	 * unless the service holds this playlist, and its listener seeks only on user drags while that
	 * is true.
	 */
	private void updatePlaybackUi() {
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
		this.seekBar = seekBar;
		if (seekBar == null) {
			return;
		}
		else if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
		}
		else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// The bar maximum is the track duration, so positions from the service and from
				// POSITION_CHANGED map straight onto it.
				seekBar.setMax(audioService.getDuration());
				if (this.trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position or duration of -1 is shown as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				}
				else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// While playing, progressUpdater is scheduled one second ahead and keeps
					// rescheduling itself until playback stops.
					seekBar.postDelayed(this.progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							// The time text follows the drag even when the service holds another
							// playlist and no seek is sent.
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Each run flips the current-time label between visible and invisible using blinkOn; the
	 * receiver starts it on stop and prepare and stops it on play and pause.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reads the service position into the bar and time text, then reposts itself one second later
	 * only while the service is playing; a pause or stop ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekTo = audioService.getPosition();
					if (seekTo != -1) {
						seekBar.setProgress(seekTo);
						setCurrentTimeText(TimeFormatter.format(seekTo));
					}
					else {
						// A position of -1 is passed to the bar as is and shown as 0:00.
						seekBar.setProgress(seekTo);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
