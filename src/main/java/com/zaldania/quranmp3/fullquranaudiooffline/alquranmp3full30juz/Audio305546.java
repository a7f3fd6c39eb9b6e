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
 * The activity is its own click listener for the control buttons, and the adapter calls back into
 * it for row taps and for building a row's context menu, so all user input reaches this one
 * object.
 */
public class Audio305546 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean firstLaunch = true;
	// Information for track info dialog (if displayed)
	boolean showingTrackInfo;
	/**
	 * Holds the uri of the last live stream whose info lookup gave no metadata, or the page text
	 * handed to onError for codes -3 and -1. isNewBadHtml compares against it, so the same stream
	 * is not queried again and its dialog opens straight away with empty metadata. volatile makes
	 * writes from task callbacks visible to other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Set from Playlist.isExpandable; when true the list goes through the playlist manager (load,
	 * expand, save on stop) and the refresh action is offered, otherwise onCreate builds the list
	 * directly from resource arrays.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem has been found.
	 */
	private boolean progressWhenReady;
	/**
	 * True only for a fresh creation with no saved state; cleared by refreshList or
	 * onServiceConnected once the one-time decision to start track 0 has been made.
	 */
	private boolean initialLoadPending;
	private boolean retainingInstance;
	private String statusText;
	private static ParentChecker parentChecker = new ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's own copy of the list; onServiceConnected may replace it with the service's
	 * instance when both are the same list, after which changes to it reach the playing list
	 * directly.
	 */
	private Playlist playlist;
	private int toolbarColor;
	private AudioCacheService cacheService;
	private AudioService audioService;
	/**
	 * Set only by the player connection callbacks and cleared in onStop; audioService itself is
	 * not cleared on disconnect, only in onDestroy.
	 */
	private boolean serviceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean showShareAction;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Marks a bind that has been issued but has not connected yet; onStart skips binding while
	 * this or serviceBound is set, and onStop unbinds when either is set.
	 */
	private boolean bindRequested;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheLoader cacheState;
	/**
	 * Taken from bindService's return value in onStart, so a bind that could not be made is tried
	 * again on the next start.
	 */
	private boolean cacheBound;
	private boolean blinkVisible;
	private BlinkTimer blinkHelper;
	/**
	 * -1 means not resolved yet; onCreate fills it once from ColorResolver.
	 */
	int defaultColor = -1;
	/**
	 * The sound type code (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or
	 * -1 when none; kept in a field because neither the permission result nor the settings screen
	 * result carries it back.
	 */
	private int pendingRequestCode;
	/**
	 * Row index paired with pendingRequestCode, -1 when nothing is waiting; the two are always set
	 * and reset together.
	 */
	private int pendingTrackIndex;
	private PlayerType playerType;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of stacking another toast.
	 */
	private Toast toast;
	/**
	 * Tint for the transport controls and for active mode indicators; applyThemeColors overwrites
	 * the starting value from the toolbar theme or the toolbar swatch.
	 */
	private int activeControlColor;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; derived from the active
	 * tint in applyThemeColors.
	 */
	private int inactiveControlColor;
	/**
	 * Created with the no-argument constructor while the activity is being built, so it is tied to
	 * the main thread's looper and posted runnables touch views on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int lastRotation;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private Runnable progressUpdater;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The row whose info dialog 3 is fetching; saved as a parcelable so a recreated activity keeps
	 * the request, and cleared once the result dialog is shown or the request is cancelled.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running info lookup, kept so cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Sets starting values and builds the two service connections and the two timer runnables; no
	 * views are touched here because the layout is not set yet.
	 */
	public Audio305546() {
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.activeControlColor = -536870913;
		this.inactiveControlColor = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = true;
		this.showShareAction = true;
		this.blinkVisible = false;
		this.lastRotation = -1;
		this.playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// Unwraps the service from the binder; the cast assumes AudioService hands back a
				// ServiceBinder.
				Audio305546.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				Audio305546.this.serviceBound = true;
				// Runs after audioService is assigned because setupSeekBar reads it to enable the
				// bar and fill in both times.
				Audio305546.this.setupSeekBar();
				// A service that is already paused when this screen connects starts the blink here
				// rather than waiting for a state broadcast.
				if(Audio305546.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					Audio305546.this.startBlinking();
				}

				if(Audio305546.this.playlist != null && Audio305546.this.audioService != null) {
					Playlist servicePlaylist = Audio305546.this.audioService.getPlaylist();
					// A non-empty service list equal to this screen's is adopted, so the rows show
					// the service's current index and state; an empty or missing one is replaced
					// by this screen's list. A non-empty list that is a different list is left in
					// place.
					if(servicePlaylist != null && servicePlaylist.size() != 0) {
						if(Audio305546.this.playlist.isSameAs(servicePlaylist)) {
							Audio305546.this.playlist = servicePlaylist;
							Audio305546.this.audioService.startIndex = 0;
							Audio305546.this.audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) Audio305546.this.recyclerView.getAdapter();
							if(adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						Audio305546.this.audioService.setPlaylist(Audio305546.this.playlist);
						Audio305546.this.audioService.startIndex = 0;
						Audio305546.this.audioService.setAutoPlay(false);
					}

					// Covers the case where the playlist arrived before the service connected.
					// refreshList covers the opposite order. As in refreshList, a service playing or paused on
					// this same playlist is left alone.
					if(Audio305546.this.initialLoadPending) {
						if(Audio305546.this.audioService.isStopped() || !Audio305546.this.playlist.isSameAs(Audio305546.this.audioService.getPlaylist())) {
							Audio305546.this.playTrackAt(0);
						}
						Audio305546.this.initialLoadPending = false;
					}
				}

				// Indicators are refreshed once the connection is up, whichever branch above ran.
				Audio305546.this.updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag drops; audioService keeps pointing at the old instance until
				// onDestroy.
				Audio305546.this.serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				Audio305546.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				Audio305546.this.cacheBound = true;
				// Each screen keeps its own cache index file, so the cache service is switched to
				// this screen's file as soon as it connects.
				Audio305546.this.cacheService.switchCache("Audio305546_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				Audio305546.this.cacheBound = false;
				// Clearing the reference makes the download and delete menu paths fall back to
				// starting the cache service with intents.
				Audio305546.this.cacheState = null;
				Audio305546.this.cacheService = null;
			}
		};
		// Each tick flips the current-time text between visible and invisible to mark the
		// paused state. stopBlinking restores visibility so the time is never left hidden.
		this.blinkHelper = new BlinkTimer(new Runnable() {
			public final void run() {
				if(Audio305546.this.currentTimeView != null) {
					if(Audio305546.this.blinkVisible) {
						Audio305546.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						Audio305546.this.currentTimeView.setVisibility(View.INVISIBLE);
					}

					Audio305546.this.blinkVisible = !Audio305546.this.blinkVisible;
				}

			}
		});
		// Polls the service once a second while it plays; each run re-posts itself only while
		// isPlaying is still true, so pausing or stopping ends the loop and setupSeekBar starts it
		// again. A position of -1 shows as 0:00.
		this.progressUpdater = new Runnable() {
			public final void run() {
				if(Audio305546.this.audioService != null) {
					if(Audio305546.this.seekBar != null) {
						int position = Audio305546.this.audioService.getPosition();
						if(position != -1) {
							Audio305546.this.seekBar.setProgress(position);
							Audio305546.this.setCurrentTimeText(TimeFormatter.format(position));
						}
						else {
							Audio305546.this.seekBar.setProgress(position);
							Audio305546.this.setCurrentTimeText("0:00");
						}

						if(Audio305546.this.audioService.isPlaying()) {
							Audio305546.this.seekBar.postDelayed(Audio305546.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds share text as "title (artist, album, year)" keeping only the non-empty parts, then
	 * appends the uri when the item has a url. Example: title T, artist A, no album, year Y gives
	 * "T (A, Y)"; a title alone stays "T". With an empty title the uri alone is used, and a null
	 * item gives an empty label. The label is always passed through the listening_to format
	 * string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label;
		if(item != null) {
			label = item.title;
			if(label != null && label.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					String details = label + " (";
					if(hasArtist) {
						details = details + artist;
						if(hasAlbum) {
							details = details + ", " + album;
						}

						if(hasYear) {
							details = details + ", " + year;
						}
					}
					else if(hasAlbum) {
						details = details + album;
						if(hasYear) {
							details = details + ", " + year;
						}
					}
					else if(hasYear) {
						details = details + year;
					}

					label = details + ")";
				}

				if(item.hasUrl()) {
					if(label.length() > 0) {
						label = label + " ";
					}

					label = label + item.uri;
				}
			}
			else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					label = item.uri;
				}
				else {
					label = "";
				}
			}
		}
		else {
			label = "";
		}

		return this.getString(R.string.listening_to, new Object[] {label});
	}

	/**
	 * Fills the fields that onPrepareDialog reads for dialog 2. Metadata is compared by identity
	 * with TrackMetadata.empty(), so only that shared instance or null counts as none. With a song
	 * title the dialog title is the item title, a blank line, then the song title; the status text
	 * lists online or offline, listeners, peak, max and bitrate on separate lines. Artist, album
	 * and year are always cleared here, so those rows stay hidden, and the description comes from
	 * the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		if(metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				this.trackInfoTitle = item.title;
			}

			this.trackInfoShoutcast = (metadata.status != 0
					? this.getString(R.string.metadata_status_online)
					: this.getString(R.string.metadata_status_offline))
					+ lineSeparator
					+ this.getString(R.string.metadata_current_listeners, new Object[] {metadata.currentListeners, metadata.uniqueListeners})
					+ lineSeparator
					+ this.getString(R.string.metadata_peak_listeners, new Object[] {metadata.peakListeners})
					+ lineSeparator
					+ this.getString(R.string.metadata_max_listeners, new Object[] {metadata.maxListeners})
					+ lineSeparator
					+ this.getString(R.string.metadata_bitrate, new Object[] {metadata.bitrate});
		}
		else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}

		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Finishes a lookup. The task and pending item are cleared first so a later recreation does
	 * not restart it; then, on the main thread, progress dialog 3 is discarded and info dialog 2
	 * shown from the top of its scroll. A lookup with no metadata records the uri in lastBadHtml,
	 * so onPrepareDialog skips the network for that stream next time.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		this.trackInfoTask = null;
		this.gettingTrackItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					Audio305546.this.removeDialog(3);
					Audio305546.this.fillTrackInfo(item, metadata);
					Audio305546.this.trackInfoScrollY = 0;
					Audio305546.this.showingTrackInfo = true;
					Audio305546.this.showDialog(2);
					if ((metadata == null || metadata == TrackMetadata.empty()) && Audio305546.this.isNewBadHtml(item.uri)) {
						Audio305546.this.lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only applies the active tint; SEQUENTIAL and any
	 * other value reset the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveControlColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(this.activeControlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveControlColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's list and the service's. The service list is shuffled
	 * only when its order differs from the activity list's, so a service list already in that
	 * order is not shuffled a second time. The mode is then stored under PLAYLIST_MODE with
	 * commit, which writes before returning, and a toast appears only for a non-empty message, so
	 * the menu paths pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable with the active tint; ALL_TRACKS uses the
	 * plain repeat drawable with the active tint; OFF and any other value use the plain drawable
	 * with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			switch(repeatMode) {
				case OFF:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(this.inactiveControlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(this.activeControlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(this.activeControlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(this.inactiveControlColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to the activity's list, updates the indicator and
	 * stores the mode under REPEAT_MODE; the toast rule is the same as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * The pause button shows only when the caller reports playing and the service holds this
	 * screen's list; in every other case the play button shows. When both buttons are found,
	 * exactly one is visible after the call.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isPlaylistPlaying();
		if(this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri counts as not new, so a null stream is neither recorded as bad nor looked up.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Hands a freshly loaded list to the service without losing the service's place. When the
	 * service list does not match, it must still be the same list as newList, or the method
	 * returns and the service keeps its own list. The service's current track is found by its own
	 * index, or else by identity and then by uri in newList; example: service on row 4 of an older
	 * copy, newList has that track at 4, so newList's current index becomes 4.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if(this.audioService != null && newList != null) {
			Playlist serviceList = this.audioService.getPlaylist();
			if(serviceList != null) {
				Playlist.prepare();
				// Callers assign newList to this.playlist before calling, so this compares the
				// service list with the new list itself.
				if(!serviceList.matches(this.playlist)) {
					if(!serviceList.isSameAs(newList)) {
						return;
					}

					// The service list's own index is trusted only when the item there is the
					// service's current item.
					int serviceIndex = serviceList.getCurrentIndex();
					if(serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), this.audioService.getCurrentItem())) {
						AudioItem serviceTrack = this.audioService.getCurrentItem();
						if(serviceTrack != null) {
							serviceIndex = newList.indexOf(serviceTrack);
							if(serviceIndex == -1) {
								serviceIndex = newList.indexOfUri(serviceTrack.uri);
							}
						}
						else {
							serviceIndex = -1;
						}
					}

					if(newList.isValidIndex(serviceIndex)) {
						newList.setCurrentIndex(serviceIndex);
					}
				}

				// Copies the service's state so the rows can show playing or paused at the
				// restored index.
				newList.playbackState = this.audioService.getState();
			}

			// Also reached when the service had no list, in which case newList is installed as it
			// is.
			this.audioService.setPlaylist(newList);
			this.audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A color of -1 takes the primary color of the toolbar theme; any other value is used
	 * directly. The inactive tint is derived from the active one through getSecondaryColor, or
	 * equals it when no toolbar theme is set. Transport buttons, title and both times get the
	 * active tint; the shuffle and repeat indicators get the inactive one.
	 */
	private void applyThemeColors(int color) {
		if(color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				this.activeControlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			this.activeControlColor = color;
		}

		this.inactiveControlColor = this.activeControlColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			this.inactiveControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.activeControlColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(this.activeControlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(this.activeControlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(this.activeControlColor);
		}

		TextView currentView = (TextView) this.findViewById(R.id.time_current);
		if(currentView != null) {
			currentView.setTextColor(this.activeControlColor);
		}

		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if(prevView != null) {
			prevView.setColorFilter(this.activeControlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if(nextView != null) {
			nextView.setColorFilter(this.activeControlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveControlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			repeatView.setColorFilter(this.inactiveControlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) this.findViewById(R.id.time_total);
		if(totalView != null) {
			totalView.setTextColor(this.activeControlColor);
		}
	}

	/**
	 * Looks the view up on first use and caches it.
	 */
	private void setTotalTimeText(String text) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the activity list to index and, when the adapter has a row there and the service is
	 * known, installs the list in the service and starts it with the play action and TRACK_INDEX.
	 * Without a row or a service only the current index changes. trackTitleView is dropped so
	 * setupSeekBar re-reads the now-playing text, because it sets the title only while that field
	 * is null. When not bound, the same intent is used to bind; otherwise the seek bar is
	 * refreshed at once.
	 */
	private void playTrackAt(int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
			this.startService(playIntent);
			this.trackTitleView = null;
			if(!this.serviceBound) {
				// bindRequested is set before the connection arrives so onStart does not issue a
				// second bind while this one is pending.
				this.bindRequested = true;
				this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
			}
			else {
				this.setupSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText mirrors the title so onSaveInstanceState can restore it after recreation.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Parks an empty list carrying the stored modes in the manager, then asks the manager to
	 * expand it from the four resource arrays and save the result to the playlist file. The answer
	 * arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and either one stops the refresh spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305546_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio305546/playlist_788346_504518_305546";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.loadShuffleMode();
		playlistExpander.repeatMode = this.loadRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio305546_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305546_track_files);
		expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305546_track_titles);
		expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305546_track_descriptions);
		expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305546_track_types);
		expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305546_playlist.json");
		expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call, passing this activity as context and as both
	 * listeners, and afterwards only swaps its list. Scrolls to the row stored by savePosition.
	 * While initialLoadPending is set and the service is known, track 0 starts when the service is
	 * stopped, or paused on a different list; a service that is playing anything is left alone.
	 */
	private void refreshList() {
		if(this.recyclerView != null) {
			if(this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305546));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if(this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if(this.initialLoadPending && this.playlist != null && this.audioService != null) {
				boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
					this.playTrackAt(0);
				}

				this.initialLoadPending = false;
			}
		}
	}

	/**
	 * The stored name is parsed with valueOf, which throws on an unknown name rather than yielding
	 * null, and the preference default is OFF, so the fallback chain below runs only when
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if(sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if(repeatMode == null) {
			if(this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if(this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if(sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(shuffleMode == null) {
			if(this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if(this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, under listIndex for
	 * refreshList to scroll back to, along with the playback state name and current index. These
	 * go to this activity's own preferences file, separate from the shared file holding the modes.
	 */
	private void savePosition() {
		if(this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a list equal to this screen's, whatever its playback state,
	 * so a paused or stopped service on the same list also counts.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Both the timer and the time view must exist for anything to happen.
	 */
	private void stopBlinking() {
		if(this.blinkHelper != null && this.currentTimeView != null) {
			this.blinkHelper.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent, and then the ringtone menu entry is hidden and setting a ringtone is refused.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise sets
	 * progressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
		}
		else {
			this.progressWhenReady = true;
		}
	}

	/**
	 * Always clears progressWhenReady, so a stop that comes before the menu is built also cancels
	 * the pending start.
	 */
	void stopRefreshAnimation() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressWhenReady = false;
	}

	/**
	 * Used on Stopped: the bar and the current time return to zero while the total time is kept.
	 */
	private void resetProgress() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * The manager reads the list from its static slot, so the slot is set right before the SAVE
	 * intent goes out.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.action.SAVE", null, this, Audio305546_PlaylistManager.class);
		saveIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305546_playlist.json");
		Audio305546_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	private void startBlinking() {
		if(this.blinkHelper != null) {
			this.blinkHelper.start();
		}
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.loadShuffleMode());
		this.updateRepeatIndicator(this.loadRepeatMode());
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position >= 0) {
			this.playTrackAt(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action and the item id carries the row position, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
	 * share. Info is offered only for a real item, and ringtone only on devices with telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneMenuEnabled && this.hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio305546_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Routes the control buttons by view id.
	 */
	public void onClick(View v) {
		if(v != null) {
			switch (v.getId()) {
				case R.id.indicator_repeat:
					// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the
					// stored mode.
					Playlist.RepeatMode repeatMode = this.loadRepeatMode();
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
						default:
							break;
					}
					break;
				default:
					break;
				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
					if(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					}
					else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.next:
					// When the service holds this list the service moves; otherwise only the local
					// current index advances and the rows are redrawn, with nothing played.
					if(this.isPlaylistPlaying()) {
						Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(nextIntent);
					}
					else if(this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.prev:
					if(this.isPlaylistPlaying()) {
						Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					else if(this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.pause:
					if(this.audioService != null) {
						Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(pauseIntent);
					}
					break;
				case R.id.play:
					// Play always reinstalls this screen's list in the service, so pressing it
					// takes playback over from any other list, starting at the current index, or 0
					// without a list.
					if(this.audioService != null) {
						this.audioService.setPlaylist(this.playlist);
						this.audioService.startIndex = 0;
						Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
						playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
						playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
						this.startService(playIntent);
						getEventName();
						this.getActivityTitleForAnalytics();
					}
					break;
				case R.id.stop:
					if(this.audioService != null) {
						Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(stopIntent);
					}
			}

		}
	}

	/**
	 * Wires the controls and the list view, restores saved fields, then obtains the playlist. If
	 * the manager is idle, an expandable list is requested with LOAD (answered by PLAYLIST_LOADED,
	 * or PLAYLIST_NOT_LOADED which triggers an expand), while a fixed list is built here and shown
	 * at once; its autoplay usually waits for onServiceConnected because refreshList needs
	 * audioService. If the manager is already busy, no second request is sent and only the flags
	 * and spinner are restored.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio305546_activity_title);
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout. onToolbarSwatchReady
			// later looks that view up by R.id.music_controls as a LinearLayout.
			controlsStub.setInflatedId(View.NO_ID);
			if(controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		// One variable is reused for the prev, next, shuffle and repeat buttons; all four share
		// this activity as listener.
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.prev);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		nextButton = (ImageButton) this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		nextButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		nextButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, since the result is used without a null check.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(this.defaultColor == -1) {
			this.defaultColor = ColorResolver.resolve(this);
		}

		boolean restoringTrackInfo = false;
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as in progress if a fetch was pending or the dialog was up; either
			// case lowers the max age sent below.
			restoringTrackInfo = this.gettingTrackItem != null || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// The restored title is applied at once so it shows before the service connects.
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set only for a fresh start, so a rotation does not restart playback from track 0.
		this.initialLoadPending = savedInstanceState == null;
		// Skips a second request when the manager already has a load running, as after a rotation
		// mid-load.
		if(!Audio305546_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305546_track_types, R.array.Audio305546_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAgeMilliseconds = 0L;
				// While track info is being shown or restored, a max age of 0 is passed instead.
				if(!this.showingTrackInfo && !restoringTrackInfo) {
					maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				}

				Intent loadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.action.LOAD", null, this, Audio305546_PlaylistManager.class);
				loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305546_playlist.json");
				loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
				this.startService(loadIntent);
			}
			else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio305546/playlist_788346_504518_305546";
				playlistExpander = playlistExpander.addTracks(this, R.array.Audio305546_track_files, R.array.Audio305546_track_titles, R.array.Audio305546_track_descriptions, R.array.Audio305546_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = this.loadShuffleMode();
				playlistExpander.repeatMode = this.loadRepeatMode();
				playlistExpander.ownerClassName = this.getClass().getName();
				this.playlist = playlistExpander.build();
				this.refreshList();
			}
		}
		else {
			// Without saved state no stored flag exists, so expandability is computed again and
			// the refresh action follows it.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305546_track_types, R.array.Audio305546_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if(Audio305546_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust playback volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.findViewById(R.id.contentAdLayout);
		AdManager.initialize();
		// getSystemService("window") yields the WindowManager; a null display leaves lastRotation
		// at -1.
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();

		if(display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 selects the toolbar theme colors; onToolbarSwatchReady applies the swatch colors
		// later.
		this.applyThemeColors(-1);
	}

	/**
	 * Share is forced into the toolbar with its icon, or removed entirely when showShareAction is
	 * off. The refresh item is kept only when needRefreshAction is set.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if(this.showShareAction) {
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if(this.needRefreshAction) {
			// refreshMenuItem must be assigned before a pending spinner start is replayed, since
			// startRefreshAnimation needs it.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.progressWhenReady) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * writing is now allowed and an action waits, the flow moves on to the storage permission
	 * step; otherwise the pending action is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.ensureStorageAccess(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * The item id is the row position set when the menu was built, and the group id picks the
	 * action; an id of -1 goes to the superclass. For ringtone, notification and alarm,
	 * write-settings access comes first and storage permission second, with the pending fields
	 * carrying the request across both steps.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		if(itemId != -1) {
			handled = true;
			Intent intent;
			switch (item.getGroupId()) {
				case 1:
					if(this.ringtoneMenuEnabled) {
						if (this.canWriteSettings()) {
							this.ensureStorageAccess(1, itemId);
						}
						else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if(this.notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							this.ensureStorageAccess(2, itemId);
						}
						else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if(this.alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							this.ensureStorageAccess(3, itemId);
						}
						else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if(this.shareMenuEnabled) {
						intent = null;
						if (this.playlist != null) {
							// A null item at that row shows an error toast instead of sharing.
							AudioItem handling = this.playlist.getItem(itemId);
							if (handling != null) {
								String handlingLabel = this.buildTrackLabel(handling);
								if (handlingLabel.length() == 0) {
									handlingLabel = this.getString(R.string.listening_to, new Object[] {ColorResolver.resolve(this, this.defaultColor)});
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", handlingLabel);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				case 6:
					if(this.playlist != null) {
						AudioItem infoItem = this.playlist.getItem(itemId);
						if(infoItem != null) {
							infoItem.type.isLiveStream();
							// Dialog 3 only shows progress; the lookup itself starts in
							// onPrepareDialog from gettingTrackItem.
							this.gettingTrackItem = infoItem;
							this.showDialog(3);
						}
					}
					break;
				case 11:
					if(this.playlist != null) {
						AudioItem playItem = this.playlist.getItem(itemId);
						if(playItem == null) {
							break;
						}

						// Items that cannot be cached, and live streams, are consumed with no
						// action.
						if(!playItem.isCacheable()) {
							return true;
						}

						if(playItem.type.isLiveStream()) {
							return true;
						}

						// A bound cache service downloads directly; otherwise a DOWNLOAD intent
						// starts the cache service with the uri and AUTOPLAY true, and group 12
						// below does the same with false.
						if(this.cacheService != null) {
							this.cacheService.downloadItem(playItem.uri, false, true);
						}
						else {
							intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", playItem.uri);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
							this.startService(intent);
						}

						getEventName();
						this.getActivityTitleForAnalytics();
					}
					break;
				case 12:
					if(this.playlist != null) {
						AudioItem downloadItem = this.playlist.getItem(itemId);
						if(downloadItem != null) {
							if(downloadItem.isCacheable()) {
								if(downloadItem.type.isLiveStream()) {
									return true;
								}

								if(this.cacheService != null) {
									this.cacheService.downloadItem(downloadItem.uri, false, false);
								}
								else {
									intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", downloadItem.uri);
									intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; without one the request does
					// nothing.
					if(this.playlist != null && this.cacheService != null) {
						AudioItem cancelItem = this.playlist.getItem(itemId);
						if(cancelItem != null) {
							this.cacheService.cancelDownload(cancelItem.uri);
						}
					}
					break;
				case 14:
					this.playTrackAt(itemId);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 15:
					this.playTrackAt(itemId);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 16:
					if(this.audioService != null && this.playlist != null) {
						boolean isCurrentTrack = false;
						// Pause and stop apply only when the row is the current track of the list
						// the service holds; other rows are ignored.
						if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							isCurrentTrack = true;
						}

						if(isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(pauseIntent);
						}
					}
					break;
				case 17:
					if(this.audioService != null && this.playlist != null) {
						boolean isCurrentTrack = false;
						if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							isCurrentTrack = true;
						}

						if(isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(stopIntent);
						}
					}
					break;
				case 18:
					if(this.audioService != null && this.playlist != null) {
						boolean isCurrentTrack = false;
						if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							isCurrentTrack = true;
						}

						boolean changed = false;
						String itemUri;
						// For the playing row the service also seeks to 0; for any row the cache
						// size is zeroed when the cache service is bound, and the rows are redrawn
						// if anything changed.
						if(isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if(this.cacheService != null) {
								itemUri = this.playlist.getUri(itemId);
								this.cacheService.setItemSize(itemUri, 0);
							}

							changed = true;
						}
						else if(this.cacheService != null) {
							itemUri = this.playlist.getUri(itemId);
							this.cacheService.setItemSize(itemUri, 0);
							changed = true;
						}

						if(changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if(this.playlist != null) {
						// Delete goes to the bound cache service or, without one, out as a DELETE
						// intent carrying the uri.
						AudioItem deleteItem = this.playlist.getItem(itemId);
						if(deleteItem != null) {
							if(this.cacheService != null) {
								this.cacheService.deleteItem(deleteItem.uri);
							}
							else {
								intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", deleteItem.uri);
								this.startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Dialog 2 is the track info view, inflated from audio_track_info and filled in
	 * onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup
	 * and discards the dialog, so the next showDialog(3) builds a fresh one.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						Audio305546.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						Audio305546.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(this.getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						if(Audio305546.this.trackInfoTask != null) {
							Audio305546.this.trackInfoTask.cancel(true);
							Audio305546.this.trackInfoTask = null;
							Audio305546.this.gettingTrackItem = null;
							Audio305546.this.removeDialog(3);
						}

					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Cancels a running lookup, stops the blink timer and drops the service reference after the
	 * superclass has run.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.gettingTrackItem = null;
		this.blinkHelper.stop();
		this.audioService = null;
	}

	/**
	 * Refresh saves the scroll position first so refreshList can return to it when the expanded
	 * list arrives. Share prefers the service's now-playing text when it has a track, unless that
	 * text is the no_track string, plus the track uri when the item has a url; otherwise the
	 * selected row's label; otherwise the activity title. The shuffle cases leave handled false,
	 * so the item is also passed to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String explanation;
		Intent intent;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				handled = true;
				this.savePosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				handled = true;
				explanation = "";
				if(this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						explanation = this.getString(R.string.listening_to, new Object[] {trackTitle});
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasUrl()) {
						if(explanation.length() > 0) {
							explanation = explanation + " ";
						}

						explanation = explanation + currentItem.uri;
					}
				}
				else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = this.playlist.getCurrentItem();
					explanation = this.buildTrackLabel(selectedItem);
				}

				if(explanation.length() == 0) {
					explanation = this.getString(R.string.listening_to, new Object[] {this.getString(R.string.Audio305546_activity_title)});
				}

				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", explanation);
				this.startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				handled = true;
				if(this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and playback fields each time the screen leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();
		this.savePosition();
		this.retainingInstance = false;
	}

	/**
	 * Dialog 2: each optional section (artist, album, year, status, description) shows its
	 * heading, divider and text only when its field is non-empty, and all three are hidden
	 * otherwise; the scroll position is applied in a post so it runs after the text has been laid
	 * out. Dialog 3: picks the lookup by the kind of item and starts it, or discards the dialog
	 * when there is no pending item.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			View headingView;
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null) {
					if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleTextView.setText(this.trackInfoTitle);
					}
					else {
						titleTextView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistTextView != null) {
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				albumLine = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				albumLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				albumLine = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, Audio305546.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3) {
			final AudioItem item = this.gettingTrackItem;
			if(item != null) {
				// For live streams, a uri not yet recorded as bad is queried over the network; a
				// known bad one opens the info dialog straight away with empty metadata.
				if(item.type.isLiveStream()) {
					if(this.isNewBadHtml(item.uri)) {
						this.gettingTrackItem = item;
						RemoteTrackInfoTask.Listener remoteListener = new RemoteTrackInfoTask.Listener() {
							public void onResult(TrackMetadata metadata) {
								Audio305546.this.showTrackInfo(item, metadata);
							}

							public void onError(String html, int code) {
								// Only codes -3 and -1 keep the page text, as on the other screens.
								if(code == -3 || code == -1) {
									Audio305546.this.lastBadHtml = html;
								}
							}
						};
						StreamTrackInfoTask task = new StreamTrackInfoTask(remoteListener);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						this.showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					this.gettingTrackItem = item;
					TrackInfoListener listener = new TrackInfoResultListener(this, item);
					// Asset tracks are opened from the playlist folder joined with the file name,
					// or from the bare file name when the folder is null or empty; example: folder
					// "f" and file "a.mp3" give "f/a.mp3".
					if(item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						this.trackInfoTask = task;

						try {
							String fileName = item.uri;
							String assetUri = this.playlist != null ? this.playlist.folder : null;
							if(assetUri != null && !"".equals(assetUri)) {
								assetUri = assetUri + "/" + fileName;
							}
							else {
								assetUri = fileName;
							}

							AssetFileDescriptor afd = this.getAssets().openFd(assetUri);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ex) {
							ex.printStackTrace();
							this.trackInfoTask = null;
							this.gettingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									public void run() {
										Audio305546.this.removeDialog(3);
										String trackTitle = item.title;
										if (trackTitle != null && trackTitle.length() > 0) {
											trackInfoTitle = trackTitle;
										}
										else {
											trackInfoTitle = Audio305546.this.getString(R.string.track_has_no_title);
										}

										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										Audio305546.this.showDialog(2);
									}
								});
							}
						}
					}
					else {
						// Other tracks are read by uri through RemoteTrackInfoTask.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if(this.handler != null) {
				this.handler.post(new Runnable() {
					public void run() {
						Audio305546.this.removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * Checks the submenu entry matching each stored mode; any shuffle mode other than SEQUENTIAL
	 * checks shuffle-on, and repeat falls back to the off entry.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if(shuffleMenu != null) {
				Playlist.ShuffleMode modeItem = this.loadShuffleMode();
				MenuItem modeOn;
				if(modeItem == Playlist.ShuffleMode.SEQUENTIAL) {
					modeOn = shuffleMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					modeOn = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}

				if(modeOn != null) {
					modeOn.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null) {
				Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				int modeMenuId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ALL_TRACKS:
						modeMenuId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						modeMenuId = R.id.repeat_mode_single;
						break;
					case OFF:
						modeMenuId = R.id.repeat_mode_off;
				}

				MenuItem repeatChoice = repeatMenu.findItem(modeMenuId);
				if(repeatChoice != null) {
					repeatChoice.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the sound types passed by ensureStorageAccess, so each
		// grant maps straight to one RingtoneManager type.
		switch (requestCode) {
			// The permission result does not say which track it was for, so pendingTrackIndex set
			// in ensureStorageAccess supplies it. grantResults may be empty when the request is
			// interrupted, so the length is checked before reading element 0.
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, including unrelated request codes, so a stale track index is
		// not carried into a later request.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	protected void onRestart() {
		super.onRestart();
		// Ads refresh on restart only for screens with an expandable list.
		if(this.playlistExpandable) {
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
		// Marks the instance as retained before handing back the superclass value; onPause resets
		// the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog shows; otherwise no
	 * offset is written and onCreate falls back to 0. The LastBad7Html key must match the one read
	 * in onCreate.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the play mode from preferences, then binds the player with the START action unless a
	 * bind is done or pending, binds the cache, registers the three receivers once each (onStop
	 * unregisters and nulls them), and finally sets up the seek bar, which stays disabled until
	 * the player connects.
	 */
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		if(!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent playerIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
			this.bindService(playerIntent, this.playerConnection, BIND_AUTO_CREATE);
		}

		if (!this.cacheBound) {
			// bindService returns false when the bind cannot be made, so cacheBound stays false
			// and the next onStart tries again.
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		}

		if(this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.setupSeekBar();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. Unbinding also covers a
	 * bind still pending, which is why bindRequested counts here. Cached title and seek bar views
	 * are dropped so the next start looks them up again, and the spinner is stopped.
	 */
	protected void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Audio305546_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if(this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheService = null;
		}

		if(this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * A dominant color of -1 means none; otherwise it paints the controls bar, which must be a
	 * LinearLayout with id music_controls. The primary color is passed on, where -1 again means
	 * the toolbar theme color.
	 */
	protected void onToolbarSwatchReady(int dominantColor, int primaryColor) {
		if(dominantColor != -1) {
			this.toolbarColor = dominantColor;
			LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if(controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(primaryColor);
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws, and
	 * every caller here passes one of the three.
	 */
	private String getSoundTypeName(int type) {
		String soundName = "";
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return soundName;
	}

	/**
	 * Requires external storage in the mounted state and a valid row. Live streams are refused,
	 * and so are ringtones on a device without telephony; other requests go to SetRingtoneService
	 * with the item, the playlist folder and the type, and its result broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		if("mounted".equals(state)) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}

				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] {this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
					}
					else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] {this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Stores the pending action first, because the permission result carries only the request
	 * code. Example: ringtone on row 7 sets 1 and 7; with permission already granted it calls
	 * setTrackAsSound(7, TYPE_RINGTONE) and clears both. If the user declined before, a rationale
	 * dialog comes first and its OK sends the request with pendingRequestCode as request code, so
	 * onRequestPermissionsResult maps it back; otherwise the system request goes out right away.
	 */
	private void ensureStorageAccess(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);
				this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio305546.this.pendingRequestCode = -1;
								Audio305546.this.pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio305546.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305546.this.pendingRequestCode);
								break;
							default:
								Audio305546.this.pendingRequestCode = -1;
								Audio305546.this.pendingTrackIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Audio305546.this.pendingRequestCode = -1;
						Audio305546.this.pendingTrackIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
		}
		else {
			switch(requestCode) {
				case 1:
					this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Before API 23 write-settings access is granted at install, so the runtime check is made only
	 * from M onwards.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * The positive button opens the write-settings screen for this package with request code
	 * 50. The negative button, any other button and cancelling all drop the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Stored before the dialog so onActivityResult can resume the same action when the
		// settings screen returns.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio305546.this.pendingRequestCode = -1;
						Audio305546.this.pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
						Audio305546.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio305546.this.pendingRequestCode = -1;
						Audio305546.this.pendingTrackIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Audio305546.this.pendingRequestCode = -1;
				Audio305546.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and other cancels.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Always looks the seek bar up again, since onStop nulls it. The bar is enabled only while the
	 * service holds this list; then max and both times come from the service, the title is set
	 * only if trackTitleView is null, and the once-a-second updater starts when playing.
	 */
	private void setupSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if(this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if(position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if(duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						this.setTotalTimeText("0:00");
					}

					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on each setup; user drags update the
				// time text and seek the service only while it still holds this list.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && Audio305546.this.audioService != null) {
							if(Audio305546.this.isPlaylistPlaying()) {
								Audio305546.this.audioService.seekTo(progress);
							}

							Audio305546.this.setCurrentTimeText(TimeFormatter.format(progress));
						}

					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Button visibility follows the service's playing state after every setup.
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * Reconciles this list's cache entries in the background and returns whether any changed;
	 * onPostExecute then redraws the rows. The activity field must be assigned before execute,
	 * since doInBackground dereferences it. Each loop pass checks isCancelled, so the cancel in
	 * onStop ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio305546 activity;

		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if(this.activity.playlist != null && this.activity.cacheService != null) {
				// With keepFiles false no file is checked, so every complete entry is marked
				// incomplete.
				boolean keepFiles = CachePreferences.isCacheEnabled();
				boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
				if(this.activity.audioService != null) {
					boolean isActivePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service holds another list, rows are compared with
					// AudioItem.empty(), so no row counts as current.
					AudioItem playingItem = isActivePlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
					int itemCount = this.activity.playlist.size();

					for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(playingItem);
							if(this.activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if(cacheItem.complete) {
									boolean found = false;
									if(keepFiles && this.activity.cacheService != null && uri != null && uri.length() > 0) {
										String filepath = this.activity.cacheService.getFilePath(uri);
										File file = new File(filepath);
										if(file.exists()) {
											found = true;
										}
									}

									if(!found) {
										this.activity.cacheService.setItemComplete(uri, false);
										updated = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Entries left PLAYING or STREAMING that are not the current track
								// of the active list are reset to STOPPED; with auto-download on,
								// QUEUED entries of cacheable, non-live items are requested for
								// download.
								if(!resumeQueued || state != CacheItem.CacheState.QUEUED) {
									if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrentTrack)) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
								else if(item.isCacheable() && !item.type.isLiveStream()) {
									this.activity.cacheService.downloadItem(item.uri, false, false);
								}
							}

							// The current track's entry then takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// service leaves it unchanged.
							if(isActivePlaylist && isCurrentTrack) {
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if(this.activity.audioService.isPaused()) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the missing-file check runs.
					int itemCount = this.activity.playlist.size();

					for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(this.activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if(cacheItem.complete) {
									boolean found = false;
									if(keepFiles && this.activity.cacheService != null && uri != null && uri.length() > 0) {
										String filepath = this.activity.cacheService.getFilePath(uri);
										File file = new File(filepath);
										if(file.exists()) {
											found = true;
										}
									}

									if(!found) {
										this.activity.cacheService.setItemComplete(uri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if(this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.cacheService;
			}

			return new Boolean(updated);
		}

		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when the task was not cancelled and something changed.
		 */
		protected final void onPostExecute(Object resultObj) {
			Boolean updated = (Boolean)resultObj;
			if(!this.isCancelled() && updated.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this screen's list, so playback of another
	 * screen's list never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			boolean playlistPlaying = Audio305546.this.isPlaylistPlaying();
			if(playlistPlaying) {
				int seekPosition;
				if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(intentAction)) {
					String handling = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					// The state extra is parsed by name with valueOf.
					switch (AudioService.PlaybackState.valueOf(handling)) {
						case Playing:
							Audio305546.this.setupSeekBar();
							Audio305546.this.updatePlayPauseButtons(true);
							Audio305546.this.stopBlinking();
							break;
						case Paused:
							Audio305546.this.updatePlayPauseButtons(false);
							Audio305546.this.startBlinking();
							break;
						// Stopped clears the title unless it already shows the no_track text.
						case Stopped:
							Audio305546.this.resetProgress();
							Audio305546.this.updatePlayPauseButtons(false);
							Audio305546.this.stopBlinking();
							if (Audio305546.this.statusText != null && !Audio305546.this.statusText.equals(Audio305546.this.getString(R.string.no_track))) {
								Audio305546.this.setTrackTitle("");
							}
							break;
						// Preparing shows the upcoming title and the pause button and zeroes the
						// time before the track starts.
						case Preparing:
							if (Audio305546.this.audioService != null) {
								Audio305546.this.setTrackTitle(Audio305546.this.audioService.getNowPlayingText());
							}
							Audio305546.this.updatePlayPauseButtons(true);
							Audio305546.this.stopBlinking();
							if (Audio305546.this.seekBar != null) {
								Audio305546.this.seekBar.setProgress(0);
							}
							Audio305546.this.setCurrentTimeText("0:00");
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change so their indicators follow
					// playback.
					RecyclerView.Adapter adapter = Audio305546.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(intentAction)) {
					if(Audio305546.this.seekBar != null) {
						seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
						Audio305546.this.seekBar.setProgress(seekPosition);
						Audio305546.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
					String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. While the service is stopped and
					// the title already shows something other than no_track, the new text is
					// blanked instead.
					if(nowPlayingText != null && nowPlayingText.length() != 0) {
						if(Audio305546.this.audioService != null && Audio305546.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio305546.this.statusText != null) {
							String defaultText = Audio305546.this.getString(R.string.no_track);
							if(!Audio305546.this.statusText.equals(defaultText)) {
								nowPlayingText = "";
							}
						}
					}
					else {
						nowPlayingText = Audio305546.this.getString(R.string.no_track);
					}
					Audio305546.this.setTrackTitle(nowPlayingText);
				}
				else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(intentAction)) {
					;
				}
				else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(intentAction)) {
					// Errors replace the title text; a missing message changes nothing.
					String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
					if(errorMessage != null) {
						Audio305546.this.setTrackTitle(errorMessage);
					}
				}
			}

		}
	}

	/**
	 * Handles the manager's answers to the LOAD, EXPAND and SAVE requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			boolean sameList = true;
			String intentAction = intent.getAction();
			if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before the list field is replaced, so it compares the service's list
				// with the old one; it is false whenever audioService is null, so the setPlaylist
				// call below never runs on null.
				if(Audio305546.this.audioService == null || Audio305546.this.audioService.getPlaylist() != null && !Audio305546.this.audioService.getPlaylist().isSameAs(Audio305546.this.playlist)) {
					sameList = false;
				}
				// The stored modes overwrite whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = Audio305546.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio305546.this.loadShuffleMode();
				Playlist newList = Audio305546_PlaylistManager.getCurrentPlaylist();
				if(newList != null) {
					Audio305546.this.playlist = newList;
					Audio305546.this.playlist.repeatMode = repeatMode;
					Audio305546.this.playlist.shuffleMode = shuffleMode;
					Audio305546.this.syncServicePlaylist(Audio305546.this.playlist);
					Audio305546.this.refreshList();
					Audio305546.this.updateModeIndicators();
					Audio305546.this.savePlaylist();
					if(sameList) {
						Audio305546.this.audioService.setPlaylist(Audio305546.this.playlist);
						Audio305546.this.audioService.startIndex = 0;
					}

					Audio305546.this.setupSeekBar();
					// A service found paused on this list starts the blink, as in
					// onServiceConnected.
					if(Audio305546.this.audioService != null && Audio305546.this.isPlaylistPlaying() && Audio305546.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio305546.this.startBlinking();
					}
				}
			}
			else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// A load that produced no list falls back to expanding from the resource arrays.
				Audio305546.this.expandPlaylist();
			}
			else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				if(Audio305546.this.audioService == null || Audio305546.this.audioService.getPlaylist() != null && !Audio305546.this.audioService.getPlaylist().isSameAs(Audio305546.this.playlist)) {
					sameList = false;
				}
				Playlist.RepeatMode repeatMode = Audio305546.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio305546.this.loadShuffleMode();
				Playlist newList = Audio305546_PlaylistManager.getCurrentPlaylist();
				if(newList != null) {
					Audio305546.this.playlist = newList;
					Audio305546.this.playlist.repeatMode = repeatMode;
					Audio305546.this.playlist.shuffleMode = shuffleMode;
					Audio305546.this.syncServicePlaylist(Audio305546.this.playlist);
					Audio305546.this.refreshList();
					Audio305546.this.updateModeIndicators();
					if(sameList) {
						Audio305546.this.audioService.setPlaylist(Audio305546.this.playlist);
						Audio305546.this.audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not a list came back; no save follows here, since
				// expandPlaylist already asked the manager to save after expanding.
				Audio305546.this.stopRefreshAnimation();
			}
			else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				;
			}
			else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusExtra = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				if(statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						// Only ERROR_EXPANDING needs handling, to stop the spinner started by
						// expandPlaylist.
						case ERROR_EXPANDING:
							Audio305546.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				;
			}
			else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(intentAction)) {
				;
			}

		}
	}
}
