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
 * Serves as the click listener for the control buttons, and as the row click listener and context
 * menu builder that PlaylistAdapter calls back into.
 */
public class Audio305433 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Whether the refresh action stays in the options menu; set to true when the playlist is
	 * expandable and kept across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable on the track type and file arrays. It chooses between
	 * loading through the playlist manager and building the list in place, and it also gates the
	 * save in onStop and the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance, and it is
	 * compared against the no_track string to decide whether a stopped player should blank the
	 * title.
	 */
	private String statusText;
	/**
	 * Set when showRefreshItem runs before the refresh menu item exists; onCreateOptionsMenu reads
	 * it and expands the item once the menu is built.
	 */
	private boolean startProgressWhenReady;
	//region Services
	private AudioService audioService;
	/**
	 * Non-null only while the cache service is connected. The download and delete handlers fall
	 * back to starting the service with an intent when this is null.
	 */
	private AudioCacheService audioCacheService;
	//endregion
	private Toast toast = null;
	//region Flags and other variables
	int appNameResId = -1;
	private CacheLoader cacheLoader;
	/**
	 * Track index waiting for a permission answer before it can be set as a sound; -1 means
	 * nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Sound request waiting for permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It is
	 * reused as the Android permission request code.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Starting tint only; applyColors replaces it in onCreate and again when the toolbar swatch
	 * arrives.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; applyColors recomputes it
	 * from the accent color and the toolbar theme.
	 */
	private int inactiveColor = 0xdfffffff;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop. Together with serviceBound it keeps onStart and
	 * playTrack from binding twice, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set to true straight after bindService in onStart rather than on connection, so a second
	 * onStart before the connection arrives does not bind again.
	 */
	private boolean cacheBound;
	/**
	 * Each allow flag decides both whether the matching context menu entry is added and whether
	 * its handler acts.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; otherwise the item is
	 * removed from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Vibrant swatch color, applied as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * The trackInfo strings are the contents of track info dialog 2. showTrackInfo fills them,
	 * onPrepareDialog reads them, and they travel through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set before showDialog(3), read in
	 * onPrepareDialog(3), cleared when the fetch reports back or is cancelled, and parcelled into
	 * the saved state so a recreated activity knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Fetch in progress for track info; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True only when onCreate ran without saved state; it lets the first screen show start track 0
	 * at most once.
	 */
	private boolean initialLoad;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown by this activity. It can be replaced by the service's own instance when both
	 * describe the same playlist, or by the manager's current playlist when a load or expand
	 * broadcast arrives.
	 */
	private Playlist playlist;
	private int lastRotation = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Applies a repeat mode everywhere it is held: the service, the local playlist and the
	 * indicator. It then persists the mode under REPEAT_MODE, which getRepeatMode reads back.
	 * commit() writes at once, so the next read of the preferences already sees the new mode. A
	 * null or empty toastText shows nothing, which is how the options menu path stays silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		// The same named preferences file holds PLAYLIST_MODE and REPEAT_MODE; it is separate from
		// the activity-private preferences used by savePreferences.
		SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio305433_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Stores the scroll position and playback state on every pause, and clears the flag that
	 * onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePreferences();
		this.retainingInstance = false;
	}
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
	 * playlist carrying the id, source and current modes is built and handed to the manager
	 * through its static setter before the EXPAND intent is started. The intent carries the array
	 * resource ids and the JSON file name. The answer comes back as a PLAYLIST_EXPANDED or ERROR
	 * broadcast to PlaylistManagerReceiver, which hides the refresh progress again.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305433_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio305433/playlist_788346_504518_305433";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The playlist travels through a static field, not through the intent, and it is set
		// before startService is called.
		Audio305433_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305433_track_files);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305433_track_titles);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305433_track_descriptions);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305433_track_types);
		// The same file name is used by the LOAD intent in onCreate and by savePlaylistState.
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305433_playlist.json");
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// Expands the refresh action as a progress indicator, or defers that until the menu
		// exists.
		this.showRefreshItem();
	}
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}
	/**
	 * Tells whether the service holds this activity's playlist. It does not look at whether
	 * anything is playing. Handlers use it to choose between sending commands to the service and
	 * only moving the local cursor.
	 */
	protected boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	@Override
	protected void onUserLeaveHint() {
	}
	private boolean retainingInstance;
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onClick(View v) {
		if (v != null) {
			int buttonId = v.getId();
			if (buttonId == R.id.play) {
				if (this.audioService != null) {
					// The playlist is handed over first, so the play action refers to this list
					// and not to one left over from another screen.
					this.audioService.setPlaylist(this.playlist);
					// startIndex is reset to 0 before every play or pause request sent from this
					// activity.
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					// PLAYER_TYPE 0 is the value sent on every play and start intent in this
					// activity.
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
				}
			} else if (buttonId == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (buttonId == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (buttonId == R.id.prev) {
				if (this.isPlaylistPlaying()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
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
			} else if (buttonId == R.id.next) {
				if (this.isPlaylistPlaying()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
				// step.
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Looks up the view on first use and caches it. onStop does not clear this cache, unlike
	 * trackTitleView.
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
	 * Records the text in statusText before touching the view, so the title survives recreation
	 * even when the view is not found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}
	private TextView totalTimeView;
	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}
	private View trackInfoView;
	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist it shows. It
	 * scrolls back to the row saved under listIndex by savePreferences. On the first load it
	 * decides whether to start track 0.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305433);
				this.recyclerView.setAdapter(adapter);
			} else {
				// The adapter is a PlaylistAdapter here, since this method is the one that creates
				// it.
				PlaylistAdapter listAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int firstIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(firstIndex);
				}
			}
			if (this.initialLoad && this.playlist != null && this.audioService != null) {
				boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Plays only if the service is stopped, or is paused on some other playlist. For
				// example: paused on this playlist gives false, so the paused position is kept;
				// playing another playlist gives false as well, because isPaused is false; stopped
				// gives true.
				boolean needToPlayTrack = this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist);
				if (needToPlayTrack) {
					this.playTrack(0);
				}
				this.initialLoad = false;
			}
		}
	}
	/**
	 * Moves the local cursor, then plays that track through the service. The adapter must have an
	 * item at that index and the service must be known; otherwise only the cursor moves. After the
	 * play intent is sent, the same intent is used to bind when the activity is not yet bound.
	 * When it is already bound, the controls are refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			// Auto-play is turned off before each explicit play or pause request.
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached view makes updatePlaybackControls call setTrackTitle again,
			// because it refreshes the title only when this is null.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackControls();
			}
		}
	}
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex >= 0) {
			this.playTrack(trackIndex);
			getAnalyticsEvent();
			this.getActivityTitleForAnalytics();
		}
	}
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.allowRingtone && this.hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.allowNotificationSound) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.allowAlarmSound) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.allowShare) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Stores the first fully visible row under listIndex; NO_POSITION, for example with an empty
	 * list, becomes 0. It also stores the playlist's playback state name and current index. These
	 * go to getPreferences, which is private to this activity and separate from the named file
	 * used for the modes.
	 */
	private void savePreferences() {
		if (this.layoutManager != null) {
			int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstIndex);
					if (this.playlist != null) {
						prefsEditor.putString("playerState", this.playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	/**
	 * Before API 23 there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}
	/**
	 * True only for a bound cache service, a non-empty uri and a file that exists at the path the
	 * cache service maps that uri to.
	 */
	private boolean hasCachedFile(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
	}
	/**
	 * Reconciles the cache records with the playlist and the service on a background thread, and
	 * returns a Boolean that tells onPostExecute whether the rows need redrawing. The activity
	 * field is dereferenced without a null check, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio305433 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				// Example: when this is true and the cached file is still on disk, the complete
				// flag is kept. When it is true and the file is gone, or when it is false, a
				// complete record is reset to incomplete.
				boolean deleteDownloadedFiles = CachePreferences.isCacheEnabled();
				boolean downloadNextFile = CachePreferences.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service is playing some other list, its current item is compared
					// against AudioItem.empty() instead.
					AudioItem currentAudioItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = this.activity.playlist.size();
					// The loop checks isCancelled on every pass, so cancelling in onStop ends it
					// between tracks.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem itemAtIndex = this.activity.playlist.getItem(i);
						if (itemAtIndex != null) {
							String uri = itemAtIndex.uri;
							boolean isCurrentItem = itemAtIndex.isSameAs(currentAudioItem);
							if (this.activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete && !(deleteDownloadedFiles && this.activity.hasCachedFile(uri))) {
									this.activity.audioCacheService.setItemComplete(uri, false);
									cacheChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED record starts its download, but
								// only for cacheable items that are not live streams.
								if (downloadNextFile && cacheState == CacheItem.CacheState.QUEUED) {
									if (itemAtIndex.isCacheable() && !itemAtIndex.type.isLiveStream()) {
										this.activity.audioCacheService.downloadItem(itemAtIndex.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The current item's record mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. A stopped service leaves
							// the record as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the completeness check runs; playback states are not
					// touched.
					int numTracks = this.activity.playlist.size();
					for (int i = 0; i < numTracks && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.containsItem(uri) && this.activity.audioCacheService.getCacheItem(uri).complete
									&& !(deleteDownloadedFiles && this.activity.hasCachedFile(uri))) {
								this.activity.audioCacheService.setItemComplete(uri, false);
								cacheChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean)result;
			if (!this.isCancelled() && cacheChanged && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Uri of the last live stream that returned no metadata. onPrepareDialog skips a new fetch for
	 * that same uri. It is volatile and is saved under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each tick hides or shows the current-time label in turn, which makes it blink while paused.
	 * The tick rate is set inside BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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
	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed, so it posts to that thread. Fetch callbacks use it
	 * to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	boolean showingTrackInfo;
	/**
	 * Receives the result of a track info fetch. It clears the task and item at once, then on the
	 * handler thread removes progress dialog 3, fills the trackInfo fields and shows dialog 2.
	 * Artist, album and year are always set to empty here, so those rows stay hidden.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Both null and the shared empty instance, compared by identity, mean there is
					// no metadata.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						// Example: item title "A" and song title "B" give "A", a blank line, then
						// "B".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Any non-zero status counts as online.
						String status = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						String listenerCount = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						// Five lines joined with the platform line separator: status, listeners,
						// peak, maximum and bitrate.
						trackInfoShoutcast = status +
								separator +
								listenerCount +
								separator +
								peakListeners +
								separator +
								maxListeners +
								separator +
								bitrate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top; only a restored instance keeps an
					// earlier scroll position.
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Remembers a live stream that gave no metadata, so a second request for the
					// same uri skips the fetch.
					if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && isNewBadHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}
	/**
	 * True for a non-null uri that differs from lastBadHtml; false for null.
	 */
	private boolean isNewBadHtml(String html) {
		boolean result = false;
		if (html != null) {
			result = !html.equals(lastBadHtml);
		}
		return result;
	}
	/**
	 * Vertical scroll of the track info description. It is saved in onSaveInstanceState and
	 * applied in onPrepareDialog.
	 */
	int scrollY;
	//region Context menu handling
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int menuItemGroupId = item.getGroupId();
			boolean doDownload;
			AudioItem audioItem;
			switch (menuItemGroupId) {
				// Setting a sound needs write-settings first, then storage permission. When
				// write-settings is already granted the flow starts at the storage step; otherwise
				// the settings screen comes first and onActivityResult resumes the flow.
				case 1: // Ringtone
					if (this.allowRingtone) {
						if (this.canWriteSettings()) {
							this.requestStoragePermission(1, trackIndex);
						} else {
							this.requestWriteSettingsPermission(1, trackIndex);
						}
					}
					result = true;
					break;
				case 2: // Notification
					if (this.allowNotificationSound) {
						if (this.canWriteSettings()) {
							this.requestStoragePermission(2, trackIndex);
						} else {
							this.requestWriteSettingsPermission(2, trackIndex);
						}
					}
					result = true;
					break;
				case 3: // Alarm
					if (this.allowAlarmSound) {
						if (this.canWriteSettings()) {
							this.requestStoragePermission(3, trackIndex);
						} else {
							this.requestWriteSettingsPermission(3, trackIndex);
						}
					}
					result = true;
					break;
				case 4: // Share
					if (this.allowShare) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem itemAtIndex = this.playlist.getItem(trackIndex);
							if (itemAtIndex != null) {
								// Share text is built from the title and, when present, artist,
								// album, year and url.
								String shareText = getListeningText(itemAtIndex);
								if (shareText.length() == 0) {
									// Fallback text uses ColorResolver.resolve(this, appNameResId)
									// as the argument of the listening_to string.
									shareText = getString(R.string.listening_to, ColorResolver.resolve(this, this.appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					result = true;
					break;
				case 6: // Track info
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Storing the item before showDialog(3) matters, because
							// onPrepareDialog(3) reads trackInfoItem to start the fetch.
							this.trackInfoItem = audioItem;
							this.showDialog(3);
						}
					}
					result = true;
					break;
				case 11: // Download and play
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						// Live streams and items that are not cacheable are never downloaded.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								// The third argument is true here and false for the plain download
								// below; the intent fallback carries the same choice as its
								// AUTOPLAY extra.
								this.audioCacheService.downloadItem(audioItem.uri, false, true);
							} else {
								// Without a bound cache service, the DOWNLOAD action is sent by
								// intent and the service does the work when it starts.
								Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
								this.startService(intent);
							}
							getAnalyticsEvent();
							this.getActivityTitleForAnalytics();
						}
					}
					result = true;
					break;
				case 12: // Download
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.downloadItem(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					result = true;
					break;
				case 13:
					// Cancelling a download needs the bound cache service; there is no intent
					// fallback here.
					if (this.playlist != null && this.audioCacheService != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					result = true;
					break;
				case 14:
				case 15:
					this.playTrack(trackIndex);
					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
					result = true;
					break;
				case 16: // Pause
					// Acts only when the row is the current track of the playlist the service
					// holds; for any other row nothing happens.
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(intent);
						}
					}
					result = true;
					break;
				case 17: // Stop
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(intent);
						}
					}
					result = true;
					break;
				case 18: // Rewind to start
					// Example: on the current track the service seeks to 0 and, with a bound
					// cache, that uri's item size is set to 0. On another track only the size is
					// reset, and only when the cache is bound. The rows are redrawn whenever one
					// of these happened.
					if (this.audioService != null && this.playlist != null) {
						doDownload = false;
						boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
							}
							doDownload = true;
						} else {
							if (this.audioCacheService != null) {
								this.audioCacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
								doDownload = true;
							}
						}
						if (doDownload) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				case 19: // Remove from downloads
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (this.audioCacheService != null) {
								// Removal goes straight to the bound cache service, or is sent as
								// a DELETE intent when it is not bound.
								this.audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
								this.startService(intent);
							}
						}
					}
					result = true;
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	//endregion
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}
	/**
	 * Looks up the seek bar if needed, then resets it and the label to 0 and "0:00".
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
	 * Both indicators are redrawn from the persisted modes, not from the playlist's fields.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}
	/**
	 * Applies service broadcasts to the controls, but only while the service holds this playlist;
	 * otherwise every broadcast is ignored. STATE_CHANGED carries an AudioService.PlaybackState
	 * name, and valueOf throws for any other string. After each state change the rows are redrawn
	 * so the playing row shows its state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
					String playerState = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
					switch (state) {
						// Preparing shows the new title, shows the pause button and resets the
						// progress to 0.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// Stopped blanks the title unless it already shows the no_track text.
						case Stopped:
							resetProgress();
							updatePlayButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							// Playing refreshes the seek bar and total time and restarts the
							// progress updater through updatePlaybackControls.
							updatePlaybackControls();
							updatePlayButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayButtons(false);
							startBlinking();
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is in the same units as getPosition and is formatted the
						// same way.
						int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newTitle = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Example: if the service is Stopped and the
					// title shows anything other than no_track, incoming text is replaced by an
					// empty title.
					if (newTitle == null || newTitle.length() == 0) {
						newTitle = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							newTitle = "";
						}
					}
					setTrackTitle(newTitle);
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
					// Errors take over the title line; a null message leaves the title as it is.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Polls the service position and reschedules itself on the seek bar every
	 * PROGRESS_UPDATE_INTERVAL, but only while the service is playing, so it ends by itself on
	 * pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
					}
				}
			}
		}
	};
	/**
	 * Lines up this playlist with what the service already holds, then hands it to the service. If
	 * the service holds a different playlist (isSameAs false) and its list does not match ours,
	 * the method returns and the service keeps its own list. If it holds the same playlist in
	 * another form, the service's current track is located in toPlay so the cursor carries over.
	 * The service's playback state is copied whenever the service has a list.
	 */
	private void syncServicePlaylist(Playlist toPlay) {
		if (this.audioService != null && toPlay != null) {
			Playlist currentList = this.audioService.getPlaylist();
			if (currentList != null) {
				Playlist.prepare();
				if (!currentList.matches(this.playlist)) {
					if (!currentList.isSameAs(toPlay)) {
						return;
					}
					int serviceTrackIndex = currentList.getCurrentIndex();
					// The service's own index is trusted only while the item at that index is the
					// service's current item. Example: index 3 pointing at another item triggers a
					// search in toPlay, first by item and then by uri.
					if (serviceTrackIndex == -1 || !AudioItem.areSame(currentList.getItem(serviceTrackIndex), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							serviceTrackIndex = toPlay.indexOf(item);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = toPlay.indexOfUri(item.uri);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					// A -1 left by a failed search is not applied, so toPlay keeps its cursor.
					if (toPlay.isValidIndex(serviceTrackIndex)) {
						toPlay.setCurrentIndex(serviceTrackIndex);
					}
				}
				toPlay.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(toPlay);
			this.audioService.startIndex = 0;
		}
	}
	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED take the manager's current
	 * playlist, reapply the persisted repeat and shuffle modes, sync it with the service and
	 * redraw. LOADED also saves it, refreshes the controls and resumes blinking when paused.
	 * NOT_LOADED falls back to expanding. EXPANDED and an ERROR_EXPANDING status hide the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, since it compares the
				// service's list with the old one; it is true when the service has no list or
				// holds the old one.
				boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio305433_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylistState();
					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackControls();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio305433_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				this.savePreferences();
				this.expandPlaylist();
				getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share:
				String shareText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = "";
					String cachedTrackTitle = this.audioService.getNowPlayingText();
					// Example: now-playing text "Track" with item url "U" gives the listening_to
					// text for "Track", then a space, then "U". A no_track text adds only the url.
					if (cachedTrackTitle != null && cachedTrackTitle.length() > 0 && !cachedTrackTitle.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, cachedTrackTitle);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += currentItem.uri;
					}
					shareText = trackTitle;
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// The local current item is used only when the service has no track.
					shareText = getListeningText(this.playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, getString(R.string.Audio305433_activity_title));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(shareIntent);
				result = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				result = true;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			default:
				result = false;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}
	private SeekBar seekBar;
	/**
	 * One listener serves both buttons and tells them apart by which; the cancel listener covers
	 * back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * The pause button is visible only when playing is true and the service holds this playlist;
	 * otherwise the play button is. One of the two is shown at any time once both are found.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPauseButton = playing && this.isPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPauseButton) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPauseButton) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * SEQUENTIAL, and any other value, resets the shuffle drawable and tints it inactive. SHUFFLE
	 * only tints it with the accent color and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Interval in milliseconds between progress polls, which is 1000.
	 */
	private static final long PROGRESS_UPDATE_INTERVAL = 1000l;
	/**
	 * Sets the mode on the local playlist and reshuffles it when turning shuffle on. It also flags
	 * the service's list, which is reshuffled only when hasSameOrder reports a different order
	 * from the local one, or when there is no local playlist. It then persists PLAYLIST_MODE for
	 * getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !serviceList.hasSameOrder(this.playlist) : true)) {
				serviceList.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}
	/**
	 * ONE_TRACK swaps in the repeat-one drawable; both ONE_TRACK and ALL_TRACKS use the accent
	 * tint, while OFF and any other value use the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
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
	 * Example: title "T", artist "A", no album, year "Y" and a url "U" give "T (A, Y) U". An item
	 * with an empty title uses its uri alone. The result is always passed through the listening_to
	 * format string, so it is never returned raw.
	 */
	private String getListeningText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artistInfo = item.artist;
				String albumName = item.album;
				String year = item.year;
				boolean hasArtist = artistInfo != null && artistInfo.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artistInfo;
						if (hasAlbum) {
							text += ", " + albumName;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += albumName;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		text = getString(R.string.listening_to, text);
		return text;
	}
	/**
	 * Records the pending request, then checks storage permission. If it is missing, either a
	 * rationale dialog asks first, with OK leading to the system prompt, or the system prompt is
	 * shown at once; the answer arrives in onRequestPermissionsResult under the same code. If it
	 * is granted, the sound is set right away and the pending request is cleared.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRequestPermissionRationale) {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Reads the field rather than the argument, so the code in effect
								// when OK is pressed is the one sent.
								ActivityCompat.requestPermissions(Audio305433.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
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
	 * Records the pending request and asks before leaving the app. OK opens the system
	 * write-settings page for this package under request code 50, which onActivityResult handles;
	 * cancel or back clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
						Audio305433.this.startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Throws for any type other than the three RingtoneManager constants that setAsSound receives.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	/**
	 * Needs mounted external storage and a valid track. Live streams are refused, and so is a
	 * ringtone on a device without telephony. Otherwise SetRingtoneService is started with the
	 * item, the playlist folder and the sound type. Each refusal is reported with a long toast.
	 */
	private void setAsSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String toastMessage = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type));
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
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
			String toastMessage = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type));
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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
	// Shows or hides a heading, separator line and text row of the track info dialog
	private void updateInfoRow(int headingId, int lineId, int textId, String value) {
		View heading = this.trackInfoView.findViewById(headingId);
		View line = this.trackInfoView.findViewById(lineId);
		TextView text = (TextView)this.trackInfoView.findViewById(textId);
		// A null or empty value hides the heading, the separator line and the text together.
		if (value != null && value.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						// An empty title shows the track_has_no_title text instead of a blank
						// line.
						titleView.setText(this.getString(R.string.track_has_no_title));
					}
				}
				this.updateInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
				this.updateInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
				this.updateInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
				this.updateInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the new text has been laid
							// out; scrolling earlier would hit a view that has no height yet.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, scrollY);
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
			// Dialog 3 starts the fetch. Live streams use StreamTrackInfoTask, assets read their
			// file descriptor, and everything else uses RemoteTrackInfoTask.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream already known to return no metadata is not fetched again; the info
					// dialog opens at once with empty metadata.
					if (this.isNewBadHtml(item.uri)) {
						this.trackInfoItem = item;
						StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305433TrackCallback(this, item));
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.trackInfoItem = item;
					TrackInfoListener listener = new Audio305433TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						this.trackInfoTask = task;
						try {
							String fileName = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves the file name as it is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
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
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int shuffleModeId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeId = R.id.shuffle_mode_off;
				} else {
					shuffleModeId = R.id.shuffle_mode_on;
				}
				MenuItem modeItem = shuffleMenu.findItem(shuffleModeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatModeId;
				switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(repeatModeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		// The key string must stay identical to the one read in onCreate.
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.scrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Gets the service from the binder and refreshes the controls, starting the blink when paused.
	 * If the service holds this same playlist, its instance is adopted, including its cursor and
	 * order, and the adapter shows it. If the service holds no list or an empty one, this playlist
	 * is handed to it. A service holding some other non-empty list is left with it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			updatePlaybackControls();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Auto-play of track 0 happens either here or in refreshList, whichever finds both
				// the playlist and the service first. Both clear initialLoad, so it runs at most
				// once.
				// As in refreshList, a service playing or paused on this same playlist is left alone.
				if (initialLoad) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
			updateModeIndicators();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			// Points the cache service at this activity's own cache file.
			audioCacheService.switchCache("Audio305433_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
			cacheLoader = null;
		}
	};
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
			this.cacheBound = true;
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			// The intents these filters match must carry CATEGORY_DEFAULT as well.
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter setSoundFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			setSoundFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			setSoundFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, setSoundFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
			}
		}
		this.updatePlaybackControls();
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio305433_PlaylistManager.isSaving(this)) {
			this.savePlaylistState();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
			this.audioCacheService = null;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshItem();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		this.audioService = null;
	}
	/**
	 * Hands the playlist to the manager through its static setter, then asks it to write the same
	 * JSON file the LOAD intent reads.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.action.SAVE", null, this, Audio305433_PlaylistManager.class);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305433_playlist.json");
		Audio305433_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	/**
	 * Collapses the refresh progress and clears any deferred request to show it.
	 */
	void hideRefreshItem() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}
	/**
	 * Returns "audio_event": "Audio" lowercased, with "_event" appended.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}
	private static boolean sFlag = true;
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
		if (vibrantColor != -1) {
			this.toolbarColor = vibrantColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyColors(accentColor);
	}
	private MenuItem refreshItem;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshItem();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * With -1 the accent comes from the toolbar theme's primary color when that theme attribute
	 * resolves, and otherwise stays as it was. The inactive tint defaults to the accent, then
	 * becomes the theme's secondary color when the theme resolves. Transport buttons, title and
	 * times get the accent; shuffle and repeat get the inactive tint until their indicators are
	 * redrawn.
	 */
	private void applyColors(int colorAccent) {
		if (colorAccent == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.accentColor = colorAccent;
		}
		this.inactiveColor = this.accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
		}
		ImageView playImage = (ImageView)this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)this.findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}
	/**
	 * Looks up the seek bar again on each call. The bar is enabled only while the service holds
	 * this playlist. With a track it sets the maximum to the duration, fills the time labels,
	 * shows the title if the view is not cached yet, and schedules the progress updater while
	 * playing. A -1 position or duration shows "0:00".
	 */
	private void updatePlaybackControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek; the setProgress calls from the updater and
						// the receiver arrive with fromUser false and leave playback alone.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				// updatePlayButtons still checks that the service holds this playlist before
				// showing pause.
				this.updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws for a stored name that is not
	 * a constant. The fallbacks below apply only when getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Same scheme as getShuffleMode, with REPEAT_MODE defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Expands the refresh item as a progress indicator when the menu exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu expands it later.
	 */
	private void showRefreshItem() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio305433_activity_title);
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own root view instead of taking
			// one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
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
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = ColorResolver.resolve(this);
		}
		boolean isGettingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved fetch item or an open info dialog means recreation happened mid-info, which
			// later forces a maximum age of 0.
			isGettingTrackInfo = this.trackInfoItem != null || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh start may auto-play track 0; a recreated activity keeps whatever the
		// service is doing.
		this.initialLoad = savedInstanceState == null;
		if (!Audio305433_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305433_track_types, R.array.Audio305433_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The value is 0 while the track info dialog is showing
				// or its data is being fetched. It is passed to the manager as MAX_AGE_MILLISECS.
				long maxAge = this.showingTrackInfo || isGettingTrackInfo ? 0l : DateUtils.DAY_IN_MILLIS;
				// With the info dialog idle, the maximum age is DateUtils.DAY_IN_MILLIS, which is
				// 86,400,000 ms.
				Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.action.LOAD", null, this, Audio305433_PlaylistManager.class);
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305433_playlist.json");
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				this.startService(intent);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio305433/playlist_788346_504518_305433";
				Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio305433_track_files, R.array.Audio305433_track_titles, R.array.Audio305433_track_descriptions, R.array.Audio305433_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Recomputed only on a fresh start; a recreated activity keeps the flags restored
				// from its saved state.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305433_track_types, R.array.Audio305433_track_files);
			}
			if (Audio305433_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}
		// Volume keys act on the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.findViewById(R.id.contentAdLayout);
		AdManager.initialize();
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		this.applyColors(-1);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}
}
