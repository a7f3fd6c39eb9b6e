/*
 * Runs a screen that lists this section's audio tracks and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies. The track list is built
 * straight from resource arrays, or, when Playlist.isExpandable says so, it comes from
 * Audio305670_PlaylistManager, which loads, expands and saves it and reports back through
 * broadcasts that PlaylistManagerReceiver handles. The activity and the service each hold a
 * Playlist; isPlaylistPlaying, syncServicePlaylist and onServiceConnected keep them pointing at
 * the same one, and most controls act on the service only when it holds this activity's list.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Track rows also offer a context menu for track info, sharing, caching and
 * setting a track as a ringtone, notification or alarm sound after a chain of permission checks.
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

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioService.PlaybackState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.AdvanceReason;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistSource;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.RepeatMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons, for row taps and for row context menus, so
 * the buttons, the adapter and the menus all report back into this one object.
 */
public class Audio305670 extends AndromoActivity
implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.OnTrackContextMenuListener
{
	// Context menu group ids
	private static final int TYPE_RINGTONE = 1;
	/**
	 * Each menu item carries its track's playlist position as its item id, so a single group id
	 * per action serves every row; onContextItemSelected switches on the group and reads the
	 * position back from the item id.
	 */
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 3;
	private static final int TYPE_SHARE = 4;
	private static final int TYPE_TRACK_INFO = 6;
	private static final int TYPE_DOWNLOAD_PLAY = 11;
	private static final int TYPE_DOWNLOAD = 12;
	private static final int TYPE_CANCEL_DOWNLOAD = 13;
	private static final int TYPE_PLAY = 14;
	private static final int TYPE_PLAY_WITH = 15;
	private static final int TYPE_PAUSE = 16;
	private static final int TYPE_STOP = 17;
	private static final int TYPE_CLEAR = 18;
	private static final int TYPE_DELETE = 19;

	/**
	 * These codes go out as permission request codes and are also kept in pendingRequestCode, and
	 * checkStoragePermission and onRequestPermissionsResult map them onto the matching
	 * RingtoneManager type.
	 */
	private static final int STORAGE_REQUEST_RINGTONE = 1;
	private static final int STORAGE_REQUEST_NOTIFICATION = 2;
	private static final int STORAGE_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen started with startActivityForResult;
	 * onActivityResult checks for it and then resumes the pending ringtone request.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids for showDialog. Showing TI_DIALOG_PROGRESS makes onPrepareDialog start
	 * the metadata fetch, and showTrackInfo later swaps it for TI_DIALOG_TRACKINFO.
	 */
	private static final int TI_DIALOG_TRACKINFO = 2;
	private static final int TI_DIALOG_PROGRESS = 3;

	/**
	 * Looked up lazily and cached; updatePlayPauseButtons keeps exactly one of play and pause
	 * visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, saved across
	 * recreation and compared with the no-track string when playback stops.
	 */
	private String statusText;
	/**
	 * Found again on each updateSeekBar call and cleared in onStop, so progressUpdater and the
	 * receiver stop touching it while the activity is stopped.
	 */
	private SeekBar seekBar;

	/**
	 * Swatch colour from onToolbarSwatchReady, used as the background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource, not from code.
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is delegated to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * A value of -1 means not yet resolved; onCreate resolves it once through ColorResolver.
	 */
	int themeIndex = -1;
	private AudioService audioService;
	/**
	 * True only after playbackConnection reports a connection, and cleared on disconnect or in
	 * onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart and playTrackAt do not bind again while a
	 * connection is still pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Switches for which entries onCreateTrackContextMenu adds and which actions
	 * onContextItemSelected honours; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share action is pinned to the action bar; when false onCreateOptionsMenu
	 * removes it.
	 */
	private boolean shareInActionBar = true;

	private static boolean flagEnabled = true;

	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The activity's own list. It can be replaced by the service's instance in onServiceConnected,
	 * or by the manager's loaded or expanded list in PlaylistManagerReceiver.
	 */
	private Playlist playlist;

	/**
	 * Each receiver is non-null exactly while it is registered, between onStart and onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private CacheLoader loadingTask;
	/**
	 * Set by cacheConnection and cleared on disconnect or in onStop. Context-menu cache actions
	 * fall back to starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Texts and scroll offset for the track info dialog. They are written by showTrackInfo, saved
	 * and restored with the instance state, and drawn by onPrepareDialog, so the dialog can be
	 * rebuilt after recreation without fetching again.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is non-null from the context-menu choice until
	 * showTrackInfo runs or the fetch is cancelled, and it is saved as a parcelable so a pending
	 * request survives recreation.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of a live stream whose last fetch returned no metadata. hasNewHtml returns false for it,
	 * so onPrepareDialog shows the empty info dialog at once instead of fetching again. It is
	 * volatile and saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the list is managed by Audio305670_PlaylistManager (loaded, expanded and saved as
	 * a file); false when it is built in onCreate from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * True only after a fresh create with no saved state. The first of refreshList or
	 * onServiceConnected that has both a playlist and a service may start track 0 and then clears
	 * it.
	 */
	private boolean initialLoad;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu is built or when needRefreshAction removed
	 * it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation request made before the menu item existed; onCreateOptionsMenu
	 * replays it once refreshItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh action. It is set for manager-backed lists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Starting tints for the controls; applyToolbarTheme replaces both during onCreate and again
	 * when a toolbar swatch arrives.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * One reused toast, so rapid mode toggles replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate runs first because the lookups below need the content view it sets.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio305670_activity_title);

		ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);

		if(audioControlsStub != null)
		{
			// The stub is swapped for the music controls layout. NO_ID keeps the id declared in
			// that layout on the inflated view instead of overriding it.
			audioControlsStub.setLayoutResource(R.layout.music_controls);
			audioControlsStub.setInflatedId(View.NO_ID);

			View inflated = audioControlsStub.inflate();
			
			if(inflated == null)
				audioControlsStub.setVisibility(View.GONE);
		}

		// Each control is optional: a missing view just gets no listener, so a layout without some
		// of these buttons still works.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);

		if(btnPrev != null)
			btnPrev.setOnClickListener(this);

		ImageButton btnNext = (ImageButton) findViewById(R.id.next);

		if(btnNext != null)
			btnNext.setOnClickListener(this);

		ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if(btnShuffle != null)
			btnShuffle.setOnClickListener(this);

		ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

		if(btnRepeat != null)
			btnRepeat.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not change with its contents, which lets RecyclerView skip a
		// relayout on adapter changes. No null check is made here, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeIndex == -1)
			themeIndex = ColorResolver.resolve(this);

		boolean restoringTrackInfo;

		// Keys read here mirror those written in onSaveInstanceState.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// True when a fetch was in flight or the info dialog was open; in that case the load
			// below uses a max age of zero.
			restoringTrackInfo = (pendingInfoItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Puts the last status line back into the title view straight away, before the service
			// reconnects.
			if(statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		// Only a fresh start (no saved state) may auto-play the first track later.
		initialLoad = (savedInstanceState == null);

		// A load is already running, for example after a rotation, so no second one is started;
		// its result arrives through PlaylistManagerReceiver once onStart registers it.
		if(Audio305670_PlaylistManager.isLoading(this))
		{
			if(savedInstanceState == null)
			{
				// Only on a fresh start is expandability computed here; a recreated activity
				// already restored it from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio305670_track_types, R.array.Audio305670_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Keeps the refresh indicator spinning while an expansion begun earlier is still
			// running.
			if(Audio305670_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio305670_track_types, R.array.Audio305670_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, sent as the manager's max-age
				// extra.
				long maxAgeMillis = 24L * 60L * 60L * 1000L;

				// Restoring or showing track info forces the max age to zero.
				if(showingTrackInfo || restoringTrackInfo)
					maxAgeMillis = 0;

				// The manager answers with PLAYLIST_LOADED, which installs the list, or
				// PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
				Intent loadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.action.LOAD",
					null, this, Audio305670_PlaylistManager.class);
				loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305670_playlist.json");
				loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
			}
			else
			{
				// A list with no manager is built synchronously from the four resource arrays,
				// with the same playlist id that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio305670/playlist_788346_504518_305670";

				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio305670_track_files, R.array.Audio305670_track_titles,
					R.array.Audio305670_track_descriptions, R.array.Audio305670_track_types);
				// Source, modes and owner are set on the expander returned by addTracks, which is
				// the one build() is called on.
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();

				playlist = resourceExpander.build();

				// Attaches or updates the adapter and restores the saved scroll position.
				refreshList();
			}
		}

		// We want the hardware (physical) volume control keys to control our stream for music play
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.initialize();

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// The current display rotation is stored in lastRotation.
		if(defaultDisplay != null) lastRotation = defaultDisplay.getRotation();

		// Passing -1 makes applyToolbarTheme take its colours from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;

		// Item id is the row's playlist position; -1 marks an item that did not come from
		// onCreateTrackContextMenu and goes to the base class.
		int index = item.getItemId();

		if(index != -1)
		{
			// Every known group is reported as handled whether or not its action could run; an
			// unknown group is passed to the base class.
			switch(item.getGroupId())
			{
				case TYPE_RINGTONE:
				{
					if(ringtoneEnabled)
					{
						// Setting a sound needs system-settings write access first, then storage
						// permission. Both paths store the request code and track index in the
						// pending fields so the chain can resume from a dialog or a result
						// callback.
						if(canWriteSettings())
						{
							checkStoragePermission(STORAGE_REQUEST_RINGTONE, index);
						}
						else
						{
							requestWriteSettingsPermission(STORAGE_REQUEST_RINGTONE, index);
						}
					}

					break;
				}

				case TYPE_NOTIFICATION:
				{
					if(notificationEnabled)
					{
						if(canWriteSettings())
						{
							checkStoragePermission(STORAGE_REQUEST_NOTIFICATION, index);
						}
						else
						{
							requestWriteSettingsPermission(STORAGE_REQUEST_NOTIFICATION, index);
						}
					}

					break;
				}

				case TYPE_ALARM:
				{
					if(alarmEnabled)
					{
						if(canWriteSettings())
						{
							checkStoragePermission(STORAGE_REQUEST_ALARM, index);
						}
						else
						{
							requestWriteSettingsPermission(STORAGE_REQUEST_ALARM, index);
						}
					}

					break;
				}

				case TYPE_SHARE:
				{
					if(shareEnabled)
					{
						Intent shareIntent;

						// The share text is the track label; if that label is empty it falls back
						// to the listening_to string filled with the themed value from
						// ColorResolver.
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);

							if(audioItem != null)
							{
								String trackLabel = buildTrackLabel(audioItem);
								String shareText = (trackLabel.length() == 0)
									? getString(R.string.listening_to, ColorResolver.resolve(this, themeIndex)) : trackLabel;

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}

						if(shareIntent != null)
							startActivity(shareIntent);
					}

					break;
				}

				case TYPE_TRACK_INFO:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null)
						{
							audioItem.type.isLiveStream();

							// The fetch is not started here: showing the progress dialog makes
							// onPrepareDialog read pendingInfoItem and launch the matching task.
							pendingInfoItem = audioItem;
							showDialog(TI_DIALOG_PROGRESS);
						}
					}

					break;
				}

				case TYPE_DOWNLOAD_PLAY:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						// Only cacheable, non-live tracks can be downloaded.
						if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// With the cache service bound the call goes straight to it; otherwise
							// an intent starts the service with the URI and an AUTOPLAY flag of
							// true, matching the final true argument of the direct call.
							if(cacheService != null)
								cacheService.downloadItem(audioItem.uri, false, true);
							else
							{
								Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}

				case TYPE_DOWNLOAD:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Same as download-and-play, but with autoplay false on both paths.
							if(cacheService != null)
								cacheService.downloadItem(audioItem.uri, false, false);
							else
							{
								Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				case TYPE_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound cache service; there is no intent fallback, so
					// nothing happens while it is unbound.
					if((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}

					break;
				}

				case TYPE_PLAY:
				{
					// Plays the chosen track through playTrackAt.
					playTrackAt(index);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case TYPE_PLAY_WITH:
				{
					playTrackAt(index);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case TYPE_PAUSE:
				{
					if(audioService != null)
					{
						// Pause and stop act only when the service holds this activity's playlist
						// and the index is its current track.
						if(isPlaylistPlaying() && playlist.isCurrentIndex(index))
						{
							// startIndex is reset and autoplay turned off before the pause intent
							// goes out, the same preparation the other service calls in this class
							// use.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}

				case TYPE_STOP:
				{
					if(audioService != null)
					{
						// Stop has the same condition as pause: only the service's current track
						// of this playlist is stopped.
						if(isPlaylistPlaying() && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}

				case TYPE_CLEAR:
				{
					if((audioService != null) && (playlist != null))
					{
						boolean modified = false;

						// On the current track the playback position goes back to 0 as well as the
						// cached size; on any other track only the cached size is reset. Both need
						// the cache service, except the seek.
						if(isPlaylistPlaying() && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if(cacheService != null)
								cacheService.setItemSize(playlist.getUri(index), 0);

							modified = true;
						}
						else if(cacheService != null)
						{
							cacheService.setItemSize(playlist.getUri(index), 0);
							modified = true;
						}

						// Rows are redrawn only when something changed, so their cache status
						// reflects the reset.
						if(modified)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				case TYPE_DELETE:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null)
						{
							// Deleting falls back to a DELETE intent for AudioCacheService while
							// the service is unbound.
							if(cacheService != null)
								cacheService.deleteItem(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels any running metadata fetch so it does not deliver results to a destroyed
		// activity, then drops the references to the pending item and the service.
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch(item.getItemId())
		{
			case R.id.repeat_mode_off:
			{
				// Repeat choices count as handled only when a playlist exists; otherwise the item
				// goes on to the base class.
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
				break;
			}

			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Shuffle choices are applied but leave handled false, so the base class also
				// receives the item.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first so refreshList can restore it when the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.share:
			{
				String trackTitle = "";

				// The service's now-playing text is preferred, skipping the no-track placeholder,
				// followed by the current item's URL. For example, text "A" with URI "u" gives the
				// listening_to string for "A", a space, then "u". Without a service track the
				// playlist's current item label is used instead.
				if((audioService != null) && audioService.hasTrack())
				{
					String serviceTitle = audioService.getNowPlayingText();

					if((serviceTitle != null) && (serviceTitle.length() > 0) && !serviceTitle.equals(getString(R.string.no_track)))
						trackTitle = getString(R.string.listening_to, serviceTitle);

					AudioItem audioItem = audioService.getCurrentItem();

					if((audioItem != null) && audioItem.hasUrl())
					{
						if(trackTitle.length() > 0)
							trackTitle += " ";

						trackTitle += audioItem.uri;
					}
				}
				else if(playlist != null)
				{
					int index = playlist.getCurrentIndex();

					if(index != -1)
						trackTitle = buildTrackLabel(playlist.getCurrentItem());
				}

				// With nothing to share, falls back to "listening to" plus the activity title.
				if(trackTitle.length() == 0)
					trackTitle = getString(R.string.listening_to, getString(R.string.Audio305670_activity_title));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				// This action only shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			case R.id.stop:
			{
				// Stop is sent only when the service is bound, but the item is handled either way.
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
		}
		
		if(!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playback state are stored on every pause, so refreshList can
		// restore them later.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		SubMenu submenu;
		MenuItem subitem;

		if(menuItem != null)
		{
			submenu = menuItem.getSubMenu();
		
			if(submenu != null)
			{
				// Checks the submenu entry matching the stored shuffle mode; any value other than
				// SEQUENTIAL checks the "on" entry.
				switch(getShuffleMode())
				{
					case SHUFFLE:
					default:
						subitem = submenu.findItem(R.id.shuffle_mode_on);

						break;
					case SEQUENTIAL:
						subitem = submenu.findItem(R.id.shuffle_mode_off);

						break;
				}

				if(subitem != null)
					subitem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if(menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			
			if(submenu != null)
			{
				// Checks the repeat entry matching the stored mode, with OFF as the fallback.
				switch(getRepeatMode())
				{
					case OFF:
						subitem = submenu.findItem(R.id.repeat_mode_off);
						break;
						
					case ONE_TRACK:
						subitem = submenu.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						subitem = submenu.findItem(R.id.repeat_mode_all);
						break;

					default:
						subitem = submenu.findItem(R.id.repeat_mode_off);
				}
				
				if(subitem != null)
					subitem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case STORAGE_REQUEST_RINGTONE:
			{
				// A grant resumes the stored request with the track index kept in
				// pendingRequestValue; a denial does nothing further.
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case STORAGE_REQUEST_NOTIFICATION:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
			
				break;
			}

			case STORAGE_REQUEST_ALARM:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared after every result, granted or not, including codes
		// handled by the base class.
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads are refreshed on restart only for manager-backed lists.
		if(playlistExpandable)
			AdManager.refresh();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the instance is being retained across a configuration change; onPause
		// clears the flag.
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored only when a fetch is pending, so a restored null means no fetch to resume.
		if(pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the info dialog is showing and its view exists;
		// otherwise the earlier value in trackInfoScrollY is not refreshed here.
		if(showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// The default play mode is read again on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action intent. BIND_AUTO_CREATE creates the service if needed, and
		// playbackConnection completes the setup once it connects.
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent startIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound)
		{
			// bindService's return value records whether the bind was accepted, so onStop unbinds
			// only a bind that took place.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, so a second onStart without an
		// onStop does not register it twice.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		
		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}

		// Draws the controls from whatever service state is known now; onServiceConnected draws
		// them again once the binding completes.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is written to its file on stop unless the manager is already saving it.
		if(playlistExpandable)
		{
			if(!Audio305670_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The user may close the activity while playback continues - or not.
		// We unbind no matter what.
		if(serviceBound || serviceBindRequested)
		{
			// Unbinding also covers a bind that was requested but has not connected yet.
			// audioService itself stays set until onDestroy.
			unbindService(playbackConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		if(cacheBound)
		{
			unbindService(cacheConnection);

			cacheBound = false;
			cacheService = null;
		}

		if(audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the views makes them be found again later; updateSeekBar then refreshes the
		// title from the service because trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		// onServiceConnected starts the blinking again after the restart when playback is paused.
		if(blinkTimer != null)
			blinkTimer.stop();
		// The time is made visible again so a blink stopped mid-cycle does not leave it hidden.
		if(timeCurrentView != null)
			timeCurrentView.setVisibility(View.VISIBLE);

		// Collapses the refresh indicator and drops any deferred start.
		stopRefreshAnimation();
	}

	/**
	 * Created on the thread that builds the activity, the main thread; result and dialog work is
	 * posted through it.
	 */
	private final Handler handler = new Handler();

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_" + "event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio305670_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Clears the task and the pending item straight away, then, on the handler's thread, swaps the
	 * progress dialog for the info dialog. With real metadata the title gains the song title after
	 * a blank line (for example "Surah" and "Verse" give "Surah", two line breaks, "Verse"), and a
	 * status block lists online state, listeners and bitrate. Empty or null metadata leaves only
	 * the item's title and description.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		infoTask = null;
		pendingInfoItem = null;
		
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(TI_DIALOG_PROGRESS);
					
					if((metadata != null) && (metadata != TrackMetadata.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");
						
						if(metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						StringBuilder builder = new StringBuilder();
						// Any nonzero status counts as online.
						builder.append((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));

						trackInfoShoutcast = builder.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TI_DIALOG_TRACKINFO);
					// After a live stream returned no metadata, its URI is remembered so the next
					// request for it skips the fetch and opens the empty dialog directly.
					if((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && hasNewHtml(item.uri))
						lastBadHtml = item.uri;
				}
			});
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int toolbarTextColor)
	{
		// A swatch of -1 leaves the controls background as it was, but the text colour is still
		// applied.
		if(swatchRgb != -1)
		{
			toolbarColor = swatchRgb;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if(musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(toolbarTextColor);
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		// SEQUENTIAL and any unknown mode show the plain shuffle icon in the inactive tint;
		// SHUFFLE keeps the current drawable and tints it active.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if(shuffleIndicator != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, stores it under
	 * PLAYLIST_MODE where getShuffleMode reads it back, updates the indicator and shows the
	 * optional toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// Switching to SHUFFLE reorders the activity's list at once.
			if(shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if(shuffleMode == ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when it is missing from the activity or
				// its order differs from the activity's, so when both hold lists in the same order
				// their order stays the same.
				if((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right afterwards sees the
				// new value.
				editor.commit();
			}
		}

		if((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if(repeatIndicator != null)
		{
			// ONE_TRACK is the only mode with the repeat-one icon; ALL_TRACKS uses the plain icon
			// tinted active, while OFF and any unknown mode use it tinted inactive.
			switch(repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Sends the mode to the service and the local list, updates the indicator, and stores it under
	 * REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);

		if(playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while playback runs on this activity's own list; in every other case
		// play is shown, so playback of another list leaves this screen offering play.
		boolean playlistPlaying = playing && isPlaylistPlaying();

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if(playButton != null)
		{
			if(playlistPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if(pauseButton != null)
		{
			if(playlistPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Whether the audio service holds this activity's playlist.
	 * 
	 * @return true If the service is playing the playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean playing = false;
		
		// The result depends only on whether the service's list isSameAs this one, not on whether
		// audio is running, and it is false when either side is missing.
		if(audioService != null)
		{
			if(playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if(playlist.isSameAs(servicePlaylist))
					playing = true;
			}
		}
		
		return playing;
	}

	private void startRefreshAnimation()
	{
		// Without the menu item the request is deferred through startProgressWhenReady, and
		// onCreateOptionsMenu replays it.
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	void stopRefreshAnimation()
	{
		// Collapses the refresh item if present and cancels any deferred start.
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		startProgressWhenReady = false;
	}

	/**
	 * The manager receives an empty list with this activity's id, modes and owner through its
	 * static slot, plus the resource array ids to fill it from. SAVE_AFTER_EXPANDING asks it to
	 * write the file afterwards. Its answer, PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING,
	 * stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio305670_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio305670/playlist_788346_504518_305670";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio305670_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305670_track_files);
		expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305670_track_titles);
		expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio305670_track_descriptions);
		expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio305670_track_types);
		expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305670_playlist.json");
		expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		// The list travels through the manager's static current-playlist slot rather than the
		// intent, so that slot must be set before the service handles SAVE.
		Intent saveIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.action.SAVE", null, this,
			Audio305670_PlaylistManager.class);

		saveIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305670_playlist.json");
		Audio305670_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service holds neither the old list nor the new one it is playing
				// something else, and it is left alone.
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;

					int serviceIndex = servicePlaylist.getCurrentIndex();

					// If the service's index is -1 or no longer points at its current item, the
					// item is looked up in the new list, first as an item and then by URI. For
					// example, a current item with URI "a.mp3" at position 3 of the new list gives
					// index 3; no match leaves -1 and the new list's index is not changed.
					if((serviceIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();

						if(serviceItem != null)
						{
							serviceIndex = newPlaylist.indexOf(serviceItem);

							if(serviceIndex == -1)
								serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
							serviceIndex = -1;
					}

					if(newPlaylist.isValidIndex(serviceIndex))
						newPlaylist.setCurrentIndex(serviceIndex);
				}

				// The new list takes over the service's playback state before the service receives
				// it.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setCurrentTime(String timeText)
	{
		// The view is looked up once and cached; a missing view makes this a no-op.
		if(timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if(timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	private void setTotalTime(String timeText)
	{
		if(timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);

		if(timeTotalView != null)
			timeTotalView.setText(timeText);
	}

	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			// The first fully visible row is stored, or 0 when none is, for example in an empty
			// list. The playback state and current track are saved too when a playlist exists.
			// These go to the activity's private preferences, separate from the shared mode
			// preferences.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if(first == -1)
				first = 0;
				
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", first);
					
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	private boolean hasNewHtml(String html)
	{
		// Returns false for a null URI and for the URI recorded in lastBadHtml.
		if((html != null) && !html.equals(lastBadHtml))
			return true;
		else
			return false;
	}

	private boolean cachedFileExists(String uri)
	{
		// False whenever the cache service is unbound or the URI is empty, without touching the
		// file system.
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Selects the track in the local list, then hands the whole list to the service and asks it to
	 * play that index. The item is read through the adapter, so nothing is sent before an adapter
	 * is attached or while the service is unbound.
	 */
	private void playTrackAt(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (recyclerAdapter != null) ? recyclerAdapter.getItem(index) : null;

		if((selectedItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Clearing the view reference makes updateSeekBar refresh the title from the service.
			trackTitleView = null;

			// When unbound, binding with the play intent lets onServiceConnected redraw the
			// controls; when bound, they are redrawn now.
			if(!serviceBound)
			{
				serviceBindRequested = true;

				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void refreshList()
	{
		if(recyclerView != null)
		{
			// The first call creates the adapter with this activity as click and context-menu
			// listener; later calls only swap in the current playlist.
			if(recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305670));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if(adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if(prefs != null)
			{
				// Scrolls back to the row stored by saveListPosition, or the top if none was
				// stored.
				int index = prefs.getInt("listIndex", 0);

				if(layoutManager != null)
					layoutManager.scrollToPosition(index);
			}

			if(initialLoad && (playlist != null) && (audioService != null))
			{
				boolean samePlaylists = playlist.isSameAs(audioService.getPlaylist());

				// Auto-plays track 0 on a fresh start when the service is stopped, or when it is
				// paused on a different list; a service playing anything is left alone.
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylists))
					playTrackAt(0);

				initialLoad = false;
			}
		}
	}

	private RepeatMode getRepeatMode()
	{
		RepeatMode retRepeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);

		if(prefs != null)
		{
			// The stored name is read back with valueOf, which throws for an unrecognised name;
			// the stored value always wins when preferences exist.
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			retRepeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		// Reached only when preferences are unavailable; then the local list's mode, the service's
		// mode and OFF are tried in turn.
		if(retRepeatMode == null)
		{
			if(playlist != null)
				retRepeatMode = playlist.repeatMode;
			else
			{
				if(audioService != null)
					retRepeatMode = audioService.getRepeatMode();
				else
					retRepeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return retRepeatMode;
	}
	
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode retShuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);

		if(prefs != null)
		{
			// Same rule as getRepeatMode: the stored PLAYLIST_MODE wins, with a default of
			// SEQUENTIAL.
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			retShuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if(retShuffleMode == null)
		{
			if(playlist != null)
				retShuffleMode = playlist.shuffleMode;
			else
			{
				if(audioService != null)
					retShuffleMode = audioService.getShuffleMode();
				else
					retShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return retShuffleMode;
	}

	private String getTypeName(int ringtoneType)
	{
		String typeName;

		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				// Only the three RingtoneManager types have names; any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	private void setTrackTitle(String title)
	{
		// The text is recorded even when the view is missing, so it can be saved and shown later.
		statusText = title;

		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout that the base class sets as content.
		setContentView(R.layout.audio_main);
	}

	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// The bar is enabled only while the service holds this activity's list; otherwise it is
		// disabled and left as it is.
		if(seekBar != null)
		{
			if((audioService != null) && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if(audioService.hasTrack())
				{
					// The maximum is the track duration; a position or duration of -1 is shown as
					// "0:00".
					seekBar.setMax(audioService.getDuration());

					if(trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();

					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					position = audioService.getDuration();
					
					if(position != -1)
						setTotalTime(TimeFormatter.format(position));
					else
						setTotalTime("0:00");

					// progressUpdater is scheduled only while audio is playing, one second later.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on this activity's list; the time label
						// follows the thumb either way.
						if(fromUser)
						{
							if(audioService != null)
							{
								if(isPlaylistPlaying())
									audioService.seekTo(progress);
								
								setCurrentTime(TimeFormatter.format(progress));
							}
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
			else
				seekBar.setEnabled(false);
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int requestValue)
	{
		// Storing the request first lets onActivityResult continue it after the system settings
		// screen returns.
		pendingRequestCode = requestCode;
		pendingRequestValue = requestValue;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// showConfirmDialog passes one listener for both buttons, so which tells them
				// apart; anything other than the positive button drops the pending request.
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this app, and the
						// result comes back in onActivityResult.
						intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));

						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);

						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRequestValue = -1;

						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		});
	}
	
	private void checkStoragePermission(final int requestCode, final int requestValue)
	{
		pendingRequestCode = requestCode;
		pendingRequestValue = requestValue;

		// Without storage permission, a rationale dialog is shown first when the system asks for
		// one; otherwise the permission is requested directly. Both paths finish in
		// onRequestPermissionsResult with the same request code.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio305670.this,
									new String[]
								{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestCode);

								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRequestValue = -1;

								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]
				{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		}
		else
		{
			// With permission already granted, the request maps straight to its RingtoneManager
			// type and the pending fields are cleared.
			switch(requestCode)
			{
				case STORAGE_REQUEST_RINGTONE:
					setAsRingtone(requestValue, RingtoneManager.TYPE_RINGTONE);
					break;

				case STORAGE_REQUEST_NOTIFICATION:
					setAsRingtone(requestValue, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case STORAGE_REQUEST_ALARM:
					setAsRingtone(requestValue, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is ignored and canWriteSettings is checked again. If access was granted
		// and a request is pending, the chain continues with the storage check; otherwise the
		// request is dropped.
		if(requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if((pendingRequestCode != -1) && (pendingRequestValue != -1))
					checkStoragePermission(pendingRequestCode, pendingRequestValue);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setAsRingtone(int itemIndex, int ringtoneType)
	{
		// A sound can only be set while external storage is mounted; each failure below shows its
		// own toast and starts nothing.
		String externalStorageState = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			AudioItem item = null;
		
			if(playlist != null)
			{
				if(playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if((hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)))
					{
						// The item, playlist folder and sound type go to SetRingtoneService, which
						// reports back through the broadcasts SetRingtoneReceiver listens for.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

						ringtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(ringtoneIntent);
					}
					else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private boolean canWriteSettings()
	{
		// On API 23 and later, system-settings writes need an explicit user grant; older versions
		// always allow them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if(position >= 0)
		{
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the row position, which onContextItemSelected reads back. Track
		// info is offered only when the item exists, and the ringtone entry only on devices with a
		// phone radio.
		if((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if(ringtoneEnabled && hasPhoneService())
				menu.add(TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				
			if(notificationEnabled)
				menu.add(TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			
			if(alarmEnabled)
				menu.add(TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			
			if(shareEnabled)
				menu.add(TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, then appends the URI when the
	 * item has one. For example, title "T", artist "A" and year "Y" give "T (A, Y)". Without a
	 * title only the URI is used. The result is always wrapped in the listening_to string, even
	 * when the label is empty.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String trackLabel = "";
		String title = (item != null) ? item.title : null;

		if((title != null) && (title.length() > 0))
		{
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);

			trackLabel = title;

			if(hasArtist || hasAlbum || hasYear)
			{
				trackLabel += " (";

				if(hasArtist)
				{
					trackLabel += artist;

					if(hasAlbum)
						trackLabel += ", " + album;

					if(hasYear)
						trackLabel += ", " + year;
				}
				else if(hasAlbum)
				{
					trackLabel += album;

					if(hasYear)
						trackLabel += ", " + year;
				}
				else if(hasYear)
					trackLabel += year;

				trackLabel += ")";
			}

			if(item.hasUrl())
			{
				if(trackLabel.length() > 0)
					trackLabel += " ";

				trackLabel += item.uri;
			}
		}
		else
		{
			String uri = (item != null) ? item.uri : null;

			if((uri != null) && (uri.length() > 0))
				trackLabel = item.uri;
		}

		return getString(R.string.listening_to, trackLabel);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		
		switch(id)
		{
			case TI_DIALOG_TRACKINFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// its scroll offset can be saved.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog either way clears the flag, so a later recreation
						// does not reopen it.
						Audio305670.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio305670.this.showingTrackInfo = false;
					}
				}).create();
				
				break;
			}
			
			case TI_DIALOG_PROGRESS:
			{
				ProgressDialog d = new ProgressDialog(this);
			
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);

				d.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Cancelling stops a running fetch and removes the dialog, so the next
					// showDialog builds a fresh one; with no task running, the cancel does nothing
					// extra.
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;

							Audio305670.this.pendingInfoItem = null;
							removeDialog(TI_DIALOG_PROGRESS);
						}
					}
				});

				dialog = d;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch(id)
		{
			case TI_DIALOG_TRACKINFO:
			{
				// The title falls back to the no-title string. Every other section (artist, album,
				// year, stream status, description) is shown with its heading and divider only
				// when its text is non-empty, and hidden as a group otherwise.
				if(showingTrackInfo && (trackInfoView != null))
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if(textView != null)
					{
						if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);

					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(line != null)
							line.setVisibility(View.VISIBLE);

						if(textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(line != null)
							line.setVisibility(View.GONE);

						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);

					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(line != null)
							line.setVisibility(View.VISIBLE);

						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(line != null)
							line.setVisibility(View.GONE);

						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);

					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(line != null)
							line.setVisibility(View.VISIBLE);

						if(textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(line != null)
							line.setVisibility(View.GONE);

						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);

					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(line != null)
							line.setVisibility(View.VISIBLE);

						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(line != null)
							line.setVisibility(View.GONE);

						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);

					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(line != null)
							line.setVisibility(View.VISIBLE);

						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if(scrollView != null)
							{
								// The restored scroll offset is applied in a posted runnable so it
								// runs after the text has been laid out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(line != null)
							line.setVisibility(View.GONE);

						if(textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				break;
			}
			
			case TI_DIALOG_PROGRESS:
			{
				final AudioItem item = pendingInfoItem;

				if(item != null)
				{
					// For a live stream, a URI other than lastBadHtml is fetched over the network;
					// the remembered URI opens the empty dialog at once.
					if(item.type.isLiveStream())
					{
						if(hasNewHtml(item.uri))
						{
							pendingInfoItem = item;

							StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305670TrackCallback(this, item));

							infoTask = remoteTask;
							remoteTask.execute(item.uri);
						}
						else
							showTrackInfo(item, TrackMetadata.empty());
					}
					else
					{
						pendingInfoItem = item;

						TrackInfoListener listener = new Audio305670TrackInfoListener(this, item);

						// An asset is opened under the playlist folder when one is set, for
						// example folder "audio" and URI "a.mp3" give "audio/a.mp3". If it cannot
						// be opened, the empty info dialog is posted instead.
						if(item.isAsset())
						{
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							infoTask = assetTask;

							try
							{
								String assetFile = item.uri;
								String fileFolder = (playlist != null) ? playlist.folder : null;
								String assetPath = ((fileFolder != null) && !"".equals(fileFolder)) ? fileFolder + "/" + assetFile : assetFile;

								assetTask.execute(getAssets().openFd(assetPath));
							}
							catch(IOException e)
							{
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;

								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						}
						else
						{
							// Any other track is fetched by its URI with RemoteTrackInfoTask.
							RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
							infoTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				}
				else
				{
					// With no pending item, the progress dialog is removed in a posted runnable
					// instead of starting a fetch.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Audio305670.this.removeDialog(TI_DIALOG_PROGRESS);
							}
						});
					}
				}

				break;
			}
		}
	}

	private void applyToolbarTheme(int color)
	{
		// -1 means no supplied colour: the active colour comes from the toolbar theme attribute
		// when one is set, and otherwise keeps its previous value.
		if(color == -1)
		{
			int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if(themeRef != 0)
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRef));
		}
		else
			activeColor = color;

		// The inactive tint starts equal to the active one and is replaced by the theme's
		// secondary colour only when the toolbar theme exists.
		inactiveColor = activeColor;
		
		int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if(themeRef != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRef), activeColor);

		// Play, pause, prev, next and both time labels take the active colour. Shuffle and repeat
		// take the inactive one until their update methods retint them for the current mode.
		ImageView imageView = (ImageView) findViewById(R.id.play);

		if(imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);

		if(imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);

		if(textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView) findViewById(R.id.time_current);

		if(textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView) findViewById(R.id.prev);

		if(imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);

		if(imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if(imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if(imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		textView = (TextView) findViewById(R.id.time_total);

		if(textView != null)
			textView.setTextColor(activeColor);
	}

	private void showToast(String message)
	{
		// Empty or null messages are ignored; otherwise the one shared toast is retargeted and
		// shown again.
		if((message != null) && (message.length() > 0))
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons, so callers must switch on the button id.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service instance is taken from the reference held by ServiceBinder, and the
			// controls are redrawn at once.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A paused service makes the time label blink.
			if(audioService.getState() == PlaybackState.Paused)
			{
				if(blinkTimer != null)
					blinkTimer.start();
			}

			if((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When the service already holds a non-empty list that isSameAs this one, the
					// activity adopts the service's instance, so both share one current index and
					// state and the adapter shows it. When the service's list is missing or empty,
					// it receives the activity's list instead.
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Starts the first track once, only on the first connection after a fresh create.
				// The flag is cleared so later reconnects do not restart playback. A service playing or paused
				// on this same playlist is left alone.
				if(initialLoad)
				{
					if(audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist()))
					{
						playTrackAt(0);
					}
					initialLoad = false;
				}
			}

			// The indicators are redrawn from the stored modes, which may have changed while
			// unbound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cache service is taken from its binder, stored, and switched to this activity's
			// cache file before any cache call is made through it.
			AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			Audio305670.this.cacheService = cacheService;
			cacheBound = true;

			cacheService.switchCache("Audio305670_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The cache references are dropped so cache actions fall back to intents.
			loadingTask = null;
			cacheService = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Every broadcast is ignored unless the service holds this activity's list, so
			// playback of another list never changes this screen.
			if(isPlaylistPlaying())
			{
				if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant; valueOf throws
					// otherwise.
					switch(PlaybackState.valueOf(stateName))
					{
						// Preparing shows the title and the pause button, stops any blink and
						// resets the time to "0:00".
						case Preparing:
						{
							if(audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updatePlayPauseButtons(true);

							if((blinkTimer != null) && (timeCurrentView != null))
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if(seekBar != null)
								seekBar.setProgress(0);

							setCurrentTime("0:00");

							break;
						}

						// Stopped resets the bar and time, shows play, stops the blink and clears
						// the title unless it already shows the no-track text.
						case Stopped:
						{
							if(seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);

							if(seekBar != null)
								seekBar.setProgress(0);
							
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);

							if((blinkTimer != null) && (timeCurrentView != null))
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
								
							if(statusText != null)
							{
								if(!statusText.equals(getString(R.string.no_track)))
									setTrackTitle("");
							}

							break;
						}

						case Playing:
						{
							// Playing runs updateSeekBar, which also restarts the once-a-second
							// progress updates.
							updateSeekBar();
							updatePlayPauseButtons(true);

							if((blinkTimer != null) && (timeCurrentView != null))
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							break;
						}
						
						case Paused:
						{
							updatePlayPauseButtons(false);

							if(blinkTimer != null)
								blinkTimer.start();

							break;
						}

						default:
							break;
					}

					// Rows are redrawn after every state change so each one reflects the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String newTrackText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no-track string. While the service is stopped, any
					// other text is blanked unless the title already shows the no-track string.
					if((newTrackText == null) || (newTrackText.length() == 0))
						newTrackText = getString(R.string.no_track);
					else
					{
						if((audioService != null) && (audioService.getState() == PlaybackState.Stopped))
						{
							if(statusText != null)
							{
								if(!statusText.equals(getString(R.string.no_track)))
									newTrackText = "";
							}
						}
					}

					setTrackTitle(newTrackText);
				}
				else if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action))
				{
					// TRACK_CHANGED is ignored; an ERROR broadcast puts its message in the title,
					// if it carries one.
					String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");

					if(errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RepeatMode repeatMode;
			ShuffleMode shuffleMode;

			String action = intent.getAction();
			
			if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service was on this list is decided before the list is replaced,
				// because afterwards the comparison would use the new object. A bound service with
				// no list counts as playing it.
				boolean playlistIsPlaying = true;

				if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
					playlistIsPlaying = false;

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				
				Playlist savedPlaylist = Audio305670_PlaylistManager.getCurrentPlaylist();
				
				if(savedPlaylist != null)
				{
					// The loaded list takes the stored repeat and shuffle modes, so the user's
					// choice wins over the file.
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					shuffleMode = getShuffleMode();
					updateShuffleIndicator(shuffleMode);

					repeatMode = getRepeatMode();
					updateRepeatIndicator(repeatMode);

					// The list is saved straight back, so the file carries the current modes and
					// state.
					savePlaylist();
					
					// The new instance goes to the service only if the service was on this list.
					if(playlistIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if((audioService != null) && isPlaylistPlaying())
					{
						// A paused service restarts the time-label blink for the new list.
						if(audioService.getState() == PlaybackState.Paused)
						{
							if(blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list was found, so a fresh one is built from the resource
				// arrays.
				expandPlaylist();
			}
			else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED minus the save, which the expand intent already
				// asked for, and the refresh animation ends either way.
				boolean playlistIsPlaying = true;

				if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
					playlistIsPlaying = false;
				
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio305670_PlaylistManager.getCurrentPlaylist();
				
				if(savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					shuffleMode = getShuffleMode();
					updateShuffleIndicator(shuffleMode);

					repeatMode = getRepeatMode();
					updateRepeatIndicator(repeatMode);

					if(playlistIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				stopRefreshAnimation();
			}
			else if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an ERROR broadcast with status ERROR_EXPANDING stops the refresh animation;
				// the status must name a PlaylistStatus constant, since valueOf throws otherwise.
				String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				
				if(status != null)
				{
					PlaylistStatus serviceStatus = PlaylistStatus.valueOf(status);
					
					switch(serviceStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the cached files and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio305670 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean modified;

			// Runs on a worker thread and reads the activity's fields directly. It does nothing
			// unless both the playlist and the cache service are present, and the loops stop early
			// once the task is cancelled.
			if((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean downloadEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() stands in as the
					// current item; isCurrent is then never used without samePlaylist, so no track
					// is treated as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					modified = false;

					for(int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);

						if(trackItem != null)
						{
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);

							if(activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// A complete entry is marked incomplete when caching is off or its
								// file is gone.
								if(cacheItem.complete && !(downloadEnabled && activity.cachedFileExists(uri)))
								{
									activity.cacheService.setItemComplete(uri, false);
									modified = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, queued cacheable non-live tracks start
								// downloading. Otherwise a track left in PLAYING or STREAMING that
								// is not the service's current one is set to STOPPED.
								if(autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if(trackItem.isCacheable() && !trackItem.type.isLiveStream())
										activity.cacheService.downloadItem(trackItem.uri, false, false);
								}
								else if(((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isCurrent))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The current track's state follows the service: STREAMING or PLAYING
							// while audio runs, PAUSED while paused, and unchanged while stopped.
							if(samePlaylist && isCurrent)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										modified = true;
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the completeness check runs.
					int count = activity.playlist.size();

					modified = false;

					for(int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);

						if(trackItem != null)
						{
							String uri = trackItem.uri;

							if(activity.cacheService.containsItem(uri) && activity.cacheService.getCacheItem(uri).complete
								&& !(downloadEnabled && activity.cachedFileExists(uri)))
							{
								activity.cacheService.setItemComplete(uri, false);
								modified = true;
							}
						}
					}
				}
			}
			else
				modified = false;

			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean modified = (Boolean) result;

			// Rows are redrawn only when something changed and the task was not cancelled.
			if(!isCancelled() && modified && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Refreshes the bar and time once, then schedules itself again one second later while
			// audio is playing. The chain ends when playback stops, the bar is cleared in onStop,
			// or no service is bound.
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int seekPosition = audioService.getPosition();

					// A position of -1 still goes to the bar, while the label shows "0:00".
					if(seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Alternates on each blink tick to decide whether the time label is shown or hidden.
	 */
	private boolean blinkOn = false;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the label's visibility; code that stops the timer also sets the
			// label VISIBLE so it is never left hidden.
			if(timeCurrentView != null)
			{
				if(blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is forced into the action bar with its icon, or removed when
		// shareInActionBar is false.
		if(shareInActionBar)
		{
			MenuItem flagItem = menu.findItem(R.id.share);

			if(flagItem != null)
			{
				flagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if(flagItem != null)
				{
					flagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					flagItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when needRefreshAction is set, and a refresh requested
		// earlier is started now that the item exists. Otherwise the item is removed and
		// refreshItem cleared.
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if(startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Display rotation recorded in onCreate; -1 means none was read.
	 */
	private int lastRotation = -1;

	/**
	 * The request code and track index waiting on a permission dialog or the settings screen; -1
	 * means none, and every completion or refusal path puts both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();

			// Play hands the activity's list to the service and plays its current index, or 0 when
			// there is no list.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service holds this list, prev and next go to it; otherwise only the
				// local current track moves and the rows are redrawn, with no playback started.
				if(isPlaylistPlaying())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlaylistPlaying())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
				// the new state.
				if(getShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				RepeatMode repeatMode = getRepeatMode();
				
				// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
				// each step.
				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

}
