/*
 * Drives one audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and relays play, pause, seek, next, previous, shuffle and repeat requests to a bound
 * AudioService, mostly by sending action intents to that service. Loading and expansion go through
 * Audio305458_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver,
 * while AudioServiceReceiver turns playback broadcasts into seek bar, time, title and button
 * updates. onStart binds the audio and cache services and registers the receivers, and onStop
 * undoes each of those steps, so UI callbacks must cope with a missing service. Shuffle and repeat
 * modes persist in a private preferences file and are reapplied to playlists the screen builds or
 * receives from the manager. Track-info and ringtone features chain dialogs, permission requests
 * and background tasks through pending fields that live until the result returns.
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

public class Audio305458 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog once and
	 * onPrepareDialog fills or starts it on each showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Named preferences file holding the shuffle and repeat modes; the stored strings are read
	 * back with enum valueOf, so they must equal a constant name.
	 */
	private static final String PREFS_FILE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	// Context menu groups
	private static final int RINGTONE = 1;
	/**
	 * In the context menu the group id selects the action and the item id carries the playlist
	 * index of the track it applies to.
	 */
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	/**
	 * The groups from CACHE onward are handled in onContextItemSelected, each acting on the track
	 * whose index is the menu item id.
	 */
	private static final int CACHE = 11;
	private static final int CACHE_ONLY = 12;
	private static final int CANCEL_CACHE = 13;
	private static final int PLAY = 14;
	private static final int PLAY_NEW_TAB = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESET = 18;
	private static final int DELETE_CACHED = 19;
	/**
	 * Resolved once in onCreate through ColorResolver while still -1, then handed back to
	 * ColorResolver when a share message needs a fallback.
	 */
	int languageId = -1;
	/**
	 * Record which ringtone request (1 ringtone, 2 notification, 3 alarm) and which track index a
	 * permission round trip is for; -1 in both means nothing pending, and the dialog and result
	 * handlers reset them to -1 when the trip ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	private String statusText;
	private Toast toast = null;
	/**
	 * May be replaced by applyThemeColors in onCreate and again when the toolbar swatch is ready;
	 * inactiveColor is derived from it there.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound holds only between onServiceConnected and a disconnect or onStop, while
	 * bindRequested marks a bindService call that may still be pending; together they stop onStart
	 * from binding twice and let onStop unbind a bind that never connected.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean playlistExpandable;
	/**
	 * True only for a creation without saved state; whichever of refreshList and
	 * onServiceConnected first sees both a playlist and a service decides the one autoplay of
	 * track 0 and clears it.
	 */
	private boolean initialLoad;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set right after bindService in onStart rather than on connection, so onStop unbinds once for
	 * each bind it issued.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private Audio305458.CacheUpdateTask cacheTask;
	private View trackInfoView;
	/**
	 * Text shown by DIALOG_TRACK_INFO; these fields go through the saved instance state so
	 * onPrepareDialog can refill the dialog after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info DIALOG_GETTING_TRACK_INFO is fetching; onPrepareDialog starts the fetch
	 * from it, and showTrackInfo, cancellation or onDestroy clear it.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back empty; isNewHtml lets a repeat request
	 * for that same uri skip the remote fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Flipped on each tick of blinkHandler, so the current-time label alternates between visible
	 * and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread where dialogs and
	 * toasts are touched.
	 */
	private final Handler handler = new Handler();
	private int lastRotation_ = -1; 
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
	 * starts the spinner once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it follows whether the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	boolean showingTrackInfo;
 
	/**
	 * Takes the service from the binder's serviceReference and reconciles the service's playlist
	 * with this screen's, then syncs seek bar and mode icons.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service means the time label should stay steady, so blinking stops here.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.stop();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist;
					servicePlaylist = audioService.getPlaylist();
					// When the service already holds a different non-empty playlist, nothing is
					// changed and the service keeps playing its own list.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// Adopting the service's own instance makes the current index and playback
						// state shared between the list rows and the service.
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// The service has no playlist or an empty one, so this screen's list is
						// handed over with autoplay off.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// If the playlist was ready before binding finished, the one-time autoplay of
					// a fresh start happens here.
					// As in refreshList, a service playing or paused on this same playlist is left alone.
					if (initialLoad) {
						if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
							playTrackAt(0);
						}
						initialLoad = false;
					}
				}
			}
			// Mode icons are redrawn from the stored preferences once the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding for AudioCacheService, used by the cache actions of the context menu and by
	 * CacheUpdateTask; losing the connection also drops cacheLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache service is switched to this activity's own cache file as soon as it is
			// bound.
			cacheService.switchCache("Audio305458_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
			cacheLoader = null;
		}
	};

	/**
	 * Each timer tick runs this runnable and toggles the time label; state broadcasts start the
	 * timer on Preparing and Stopped and stop it on Playing and Paused.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	 * Refreshes the seek bar and time once, then reschedules itself 1000 ms later on the seek bar
	 * while the service reports playing; it stops once playback ends or onStop has dropped
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
 
	/**
	 * Builds the share text for a track: a null track gives an empty label, an untitled track
	 * gives its uri, and a titled one gets its details in brackets; the result is always wrapped
	 * by the listening_to string.
	 */
	private String getTrackLabel(final AudioItem track) {
		String trackLabel = "";
		String title;
		if (track != null) {
			StringBuilder trackLabelBuilder = new StringBuilder();
			title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				// Example: title "A", no album, artist "B", year "1999" gives "A (B, 1999)"; with
				// only a title the label is just "A".
				if (hasAlbum || hasArtist || hasYear) {
					trackLabelBuilder.append(title);
					trackLabelBuilder.append(" (");
					if (hasAlbum) {
						trackLabelBuilder.append(album);
						if (hasArtist) {
							trackLabelBuilder.append(", ");
							trackLabelBuilder.append(artist);
						}
						if (hasYear) {
							trackLabelBuilder.append(", ");
							trackLabelBuilder.append(year);
						}
					} else if (hasArtist) {
						trackLabelBuilder.append(artist);
						if (hasYear) {
							trackLabelBuilder.append(", ");
							trackLabelBuilder.append(year);
						}
					} else if (hasYear) {
						trackLabelBuilder.append(year);
					}
					trackLabelBuilder.append(")");
				} else {
					trackLabelBuilder.append(title);
				}
				// A track with a url gets a space and its uri after the label, e.g. "A (B, 1999) "
				// followed by the uri.
				if (track.hasUrl()) {
					if (trackLabelBuilder.length() > 0) {
						trackLabelBuilder.append(" ");
					}
					trackLabelBuilder.append(track.uri);
				}
			} else {
				// Without a title the uri, when present, is the whole label.
				String path = track.uri;
				if (path != null && path.length() > 0) {
					trackLabelBuilder.append(path);
				}
			}
			trackLabel = trackLabelBuilder.toString();
		}
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Stores the request so a later callback can resume it, then checks WRITE_EXTERNAL_STORAGE; if
	 * missing, it either explains first in a confirm dialog or asks directly, with the request
	 * code passed on so onRequestPermissionsResult sees 1, 2 or 3.
	 */
	private void setAudioWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialogInterface, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The stored code is used here because this listener runs
										// after the method has returned.
										ActivityCompat.requestPermissions(Audio305458.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) { pendingRequestCode = -1; pendingTrackIndex = -1; } });
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already granted, so the request code maps straight to its
			// RingtoneManager type, the same mapping onRequestPermissionsResult uses.
			switch (requestCode) {
				case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
 
	/**
	 * Validates storage, playlist, index and track type, then hands the track, the playlist folder
	 * and the ringtone type to SetRingtoneService; SetRingtoneReceiver, registered in onStart,
	 * listens for that service's RINGTONE_SET and ERROR actions.
	 */
	private void setRingtone(final int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				// An out-of-range index leaves item null, which falls to the error toast below.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
 
	/**
	 * One listener serves both buttons and switches on which one was pressed, while back or
	 * outside taps reach the cancel listener, so callers must clear their pending state in both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Before API 23 the write-settings permission needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}
 
	/**
	 * A missing TelephonyManager counts as telephony present; otherwise PHONE_TYPE_NONE marks a
	 * device that cannot make calls.
	 */
	private boolean hasTelephony() {
		boolean isEnabled = false;

		final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
 
		if (telManager == null) {
			isEnabled = true;
		} else {
			isEnabled = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isEnabled;
	}

	/**
	 * Stores the request, then on OK opens the system write-settings screen for this package with
	 * request code 50; onActivityResult checks again and resumes through setAudioWithPermission,
	 * so write-settings access comes before the storage permission.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) { pendingRequestCode = -1; pendingTrackIndex = -1; } });
	}
 
	/**
	 * Gives the user-facing name for a ringtone type; any type other than the three
	 * RingtoneManager ones throws, and the callers in this class pass only those three.
	 */
	private String getTypeLabel(int ringtoneType) {
		String label = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				label = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				label = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				label = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return label;
	}
 
	/**
	 * The stored preference wins, defaulting to OFF when absent; enum valueOf either returns a
	 * constant or throws, so the fallbacks below apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
 
	/**
	 * Creates the adapter on the first call and swaps the playlist into it on later ones, scrolls
	 * to the row savePosition stored, and on a fresh start may begin playback of track 0.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				final PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio305458); 
				recyclerView.setAdapter(playlistAdapter);
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			// getPreferences is this activity's own file, separate from PREFS_FILE; savePosition
			// writes listIndex there.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			// Example: a service playing another playlist is neither stopped nor paused, so
			// nothing plays, yet initialLoad is cleared so the check does not run again.
			if (initialLoad && playlist != null && audioService != null) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrackAt(0);
				}
				initialLoad = false;
			}
		}
	}
 
	/**
	 * SHUFFLE only recolors, keeping whatever drawable the button already shows; other modes reset
	 * to the shuffle drawable in the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
 
	/**
	 * ONE_TRACK swaps to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the accent color,
	 * and OFF the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
 
	/**
	 * Applies the mode to this screen's playlist and to the service's, shuffling where needed,
	 * then redraws the icon, stores the mode and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist servicePlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) { 
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is shuffled only when its order differs from the local list
				// or there is no local list, so a list already reshuffled above in the same order
				// is not reshuffled.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
 
	/**
	 * Reuses one Toast, so quick successive taps update the text of the same toast instead of
	 * creating new ones.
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
 
	/**
	 * Looks the seek bar up again on each call because onStop drops it, and enables it only while
	 * the service plays this screen's playlist; it then sets max, position, times and the drag
	 * listener.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// trackTitleView is null after onStop or playTrackAt, which forces the title
					// to be refreshed from the service here.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starting progressUpdater only while playing keeps the one-second refresh
					// from running for paused or stopped tracks.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is still the one playing; the
				// time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					} 

					@Override public final void onStartTrackingTouch(SeekBar seekBar) { } 
					@Override public final void onStopTrackingTouch(SeekBar seekBar) { }	} );
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows exactly one of play and pause: pause appears only when playing is requested and the
	 * service plays this screen's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = false;
		if (playing) {
			isPlaying = isPlayingPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Saves the first fully visible row, or 0 when none is, as listIndex for refreshList, together
	 * with the playlist's playback state and current index.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", position);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
 
	/**
	 * Guard used before forwarding commands: the service must exist and hold a playlist that
	 * compares as the same as this screen's.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Expands the refresh item's action view as a spinner; before the menu exists it only sets
	 * startProgressWhenReady so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the deferred flag too keeps a later menu creation from restarting a spinner that
	 * was already stopped.
	 */
	void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A value of -1 means the accent is taken from the toolbar theme's primary color;
	 * inactiveColor is the theme's secondary color, or the accent itself when no toolbar theme
	 * resolves, and both are applied to the player controls.
	 */
	private void applyThemeColors(int accentColor_) { 
		if (accentColor_ == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = accentColor_;
		}
		inactiveColor = accentColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
 
	/**
	 * Inflates the player controls, wires their clicks, restores saved state, then either asks the
	 * playlist manager to load the playlist or builds it at once from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio305458_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps whatever id its layout gives it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (languageId == -1) {
			languageId = ColorResolver.resolve(this);
		}
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending track or an open info dialog means track info is in flight, which
			// changes the load age below.
			trackInfoPending = pendingTrack != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The last status text is put back on the title view right away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh creation may autoplay; a recreation after rotation keeps whatever the
		// service is doing.
		initialLoad = savedInstanceState == null;
		if (!Audio305458_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio305458_track_types, R.array.Audio305458_track_files);
			// Expandable lists load from Audio305458_playlist.json through the manager; the
			// outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which leads to
			// expandPlaylist.
			if (playlistExpandable) {
				long maxAgeMillis = 0;
				needRefreshAction = true;
				if (!showingTrackInfo && !trackInfoPending) {
					// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; with track info pending the
					// age stays 0 instead.
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}
				Intent loadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.action.LOAD", null, this, Audio305458_PlaylistManager.class);
				loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305458_playlist.json");
				loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
			} else {
				// A fixed list is built from the resource arrays with the stored modes and shown
				// immediately, without the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio305458/playlist_788346_504518_305458";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio305458_track_files,
						R.array.Audio305458_track_titles,
						R.array.Audio305458_track_descriptions,
						R.array.Audio305458_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// A load is already running, so only the flags are restored on a fresh start and the
			// spinner is resumed if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio305458_track_types, R.array.Audio305458_track_files);
				needRefreshAction = playlistExpandable; 
			}
			if (Audio305458_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.initialize();
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation_ = display.getRotation();
		}
		// The theme colors are derived now; onToolbarSwatchReady may apply them again later.
		applyThemeColors(-1);
	}

	/**
	 * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach it, and its OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
 					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {	showingTrackInfo = false; }})
					.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog)	{ showingTrackInfo = false; }} )
					.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog builds
				// a fresh progress dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface d) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}}
				);
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each section's heading, line and text are shown only when its value is non-empty
				// and hidden otherwise.
				if (showingTrackInfo && trackInfoView != null) { 
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {	
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {	
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); } 
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); } 
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {	
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the description has been laid
								// out, restoring the saved offset.
								scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
							}
						}
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); } 
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: { 
				if (pendingTrack != null) { 
					if (pendingTrack.type.isLiveStream()) { 
						// A stream uri that last gave empty metadata goes straight to
						// showTrackInfo with empty metadata, skipping the network fetch.
						if (isNewHtml(pendingTrack.uri)) {
							final AudioItem track = pendingTrack; 
							pendingTrack = track;
							StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305458TrackCallback(this, track));
							trackInfoTask = remoteTask;
							// The stream task is given the track path, and the result comes back
							// through Audio305458TrackCallback.
							remoteTask.execute(new String[]{track.uri});
						} else {
							showTrackInfo(pendingTrack, TrackMetadata.empty());
						}
					} else { 
						final AudioItem track = pendingTrack; 
						pendingTrack = track;
						TrackInfoListener listener = new Audio305458TrackInfoListener(this, track);
						// Asset paths are prefixed with the playlist folder when it is non-empty,
						// e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
						if (track.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String assetPath = track.uri; 
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException ex) {
								// If the asset cannot be opened, the pending state is cleared and
								// the dialog removal and error toast are posted to the handler.
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									final AudioItem final_track = track; 
									handler.post(new Runnable() { @Override public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Audio305458.this, getString(R.string.unable_to_get_track_info, final_track.title),
												Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							// Non-asset tracks have their uri read by RemoteTrackInfoTask,
							// reporting to the same listener.
							RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{track.uri});
						}
					}
				} else {
					// With no pending track there is nothing to fetch, so removal of the progress
					// dialog is posted to run after this prepare pass.
					if (handler != null) {
						handler.post(new Runnable() { @Override public final void run() {	removeDialog(DIALOG_GETTING_TRACK_INFO); } });
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * A null uri is never new; otherwise any uri other than lastBadHtml counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
	 * info dialog; non-empty metadata extends the title and fills the stream section, while
	 * artist, album and year are always blanked so those sections hide.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() { @Override public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO); 
					if (metadata != null && (metadata != TrackMetadata.empty())) {	
						final String LS = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// Example: title "Radio" and song "X" give "Radio", two line
							// separators, then "X".
							trackInfoTitle = track.title + LS + LS + metadata.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}
						trackInfoShoutcast = (metadata.status != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + LS
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + LS
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + LS
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + LS
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true; 
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that returned no metadata is remembered, so the next request
					// for the same uri skips the fetch.
					if ((metadata == null || metadata == TrackMetadata.empty()) && track.type.isLiveStream() && isNewHtml(track.uri)) {
						lastBadHtml = track.uri;
					}
				}				
			});
		}
	}

	/**
	 * Code 50 comes from the write-settings screen; its result code is not trusted and
	 * canWriteSettings is checked again before the request resumes.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 match setAudioWithPermission; the track comes from pendingTrackIndex, and the
	 * pending values are cleared after any code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				} break;
			case 2: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				} break;
			case 3: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				} break;
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The ad refresh runs only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	/**
	 * Unbinding and receiver removal already happened in onStop; this drops the remaining task,
	 * timer and service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		audioService = null;
	}

	/**
	 * Dispatches the player control buttons; every branch that needs the service checks for it
	 * first, since clicks can arrive before binding completes.
	 */
	@Override
	public void onClick(View button) {
		if (button != null) {
			final int id = button.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands over this screen's playlist, so it takes the service off
					// any other list, and starts at the current index, or 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays another list, previous and next only move this list's
				// current row and redraw it.
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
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
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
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
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and to this playlist, redraws the icon, stores the mode and
	 * shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) { 
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Promotes share to an always-shown action, keeps the refresh item only when needRefreshAction
	 * holds, and starts a spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Refresh saves the scroll row first, since the expanded list is rebuilt and refreshList
	 * scrolls back to the stored row.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share: {
				String message = "";
				// The share text prefers the service's now-playing text unless it is the no_track
				// message, then appends the current track's uri when it has a url.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, title);
						}
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (track.hasUrl()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += track.uri;
						}
					}
				} else {
					// An index of -1 means no current row, leaving the message empty for the
					// fallback below.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = getTrackLabel(playlist.getCurrentItem());
					}
				}
				// When nothing else is known, the message falls back to the screen title.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, getString(R.string.Audio305458_activity_title));
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", message);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) { 
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// These shuffle cases leave handled false, so super.onOptionsItemSelected is also
			// called for them.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes, so the menu shows
	 * the state the buttons use.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(modeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId;
				switch (repeatMode) {
					case OFF: {
						modeId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						modeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						modeId = R.id.repeat_mode_all;
						break;
					}
					default: {
						modeId = R.id.repeat_mode_off;
						break;
					}
				}
				menuItem = submenu.findItem(modeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saving on each pause gives refreshList a row to return to after rotation or a later start.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info and refresh state that onCreate reads back; the scroll offset is read
	 * from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState); 
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with its START action, binds the cache service, registers the three
	 * receivers only when not yet registered, and then syncs the seek bar, which stays disabled
	 * until onServiceConnected calls updateSeekBar again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound so that its connection switches it to this screen's cache.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}
		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
	 * task, unbinds both services, unregisters the receivers and drops cached views so the next
	 * start finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio305458_PlaylistManager.isSaving(this)) {
				savePlaylistToFile();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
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
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Stages an empty playlist with this screen's id and modes in the manager's static slot, then
	 * sends EXPAND with the resource array ids and the file to save to afterwards;
	 * PLAYLIST_EXPANDED picks up the result through getCurrentPlaylist.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305458_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio305458/playlist_788346_504518_305458";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio305458_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305458_track_files);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305458_track_titles);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305458_track_descriptions);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305458_track_types);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305458_playlist.json");
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
	 * the SAVE intent is sent.
	 */
	private void savePlaylistToFile() {
		final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.action.SAVE", null, this, Audio305458_PlaylistManager.class);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305458_playlist.json");
		Audio305458_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Carries the service's current track over to a reloaded playlist and hands it to the service.
	private void setRefreshedPlaylist(Playlist newPlaylist) {
		// Example: the service plays its own copy of this list, the current item sits at index 1
		// there and at index 3 in the reloaded list; indexOf, or indexOfUri on its uri, finds 3
		// and makes it current.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// A service playing a list that is neither the old nor the new one is left
					// untouched.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The reloaded list takes the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Marks the row current and reads the track through the adapter; when a track is found and the
	 * service exists, it hands the playlist over and sends play for that index.
	 */
	private void playTrackAt(final int index) { 
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the title view makes the next updateSeekBar fetch the new title.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// Binding with the play intent lets onServiceConnected finish syncing the screen
				// once the connection arrives.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * statusText is kept for the saved state and for the no_track checks in AudioServiceReceiver.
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

	@Override
	protected String getActivityTypeForAnalytics() { 
		return "Audio"; 
	}

	@Override
	protected String getActivityTitleForAnalytics() { 
		return getString(R.string.Audio305458_activity_title);
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
		// An invalid index gives an empty menu; the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) { 
				menu.add(NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids pick the action and the item id is the track index; an id of -1 and unknown groups
	 * go to super, and every other group counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		final int id = menuItem.getItemId();
		if (id != -1) {
			switch (menuItem.getGroupId()) {
				case TRACK_INFO: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) { 
							if (track.type.isLiveStream()) {
								pendingTrack = track;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							} else {
								pendingTrack = track;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
					break;
				}
				case RINGTONE: {
					if (ringtoneEnabled) {
						// Without write-settings access the request goes through the system
						// settings screen first, then through the storage permission in
						// setAudioWithPermission.
						if (canWriteSettings()) {
							setAudioWithPermission(1, id);
						} else {
							requestWriteSettingsThenSet(1, id);
						}
					}
					break;
				}
				case NOTIFICATION: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(2, id);
						} else {
							requestWriteSettingsThenSet(2, id);
						}
					}
					break;
				}
				case ALARM: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(3, id);
						} else {
							requestWriteSettingsThenSet(3, id);
						}
					}
					break;
				}
				case SHARE: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem track = playlist.getItem(id);
							if (track != null) { 
								String message = getTrackLabel(track);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, ColorResolver.resolve(this, languageId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case CACHE: {
					if (playlist != null) { 
						AudioItem track = playlist.getItem(id);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							// With the cache service bound the download starts directly, else a
							// DOWNLOAD intent starts the service; this group asks for autoplay and
							// CACHE_ONLY does not.
							if (cacheService != null) {
								cacheService.downloadItem(track.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case CACHE_ONLY: {
					if (playlist != null) { 
						AudioItem track = playlist.getItem(id);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(track.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case CANCEL_CACHE: {
					if (playlist != null && cacheService != null) { 
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				case PLAY: {
					playTrackAt(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case PLAY_NEW_TAB: {
					playTrackAt(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case PAUSE: {
					// Pause and stop act only when the row is the current track of the list the
					// service is playing.
					if (audioService != null && playlist != null) {
						boolean isSelected = playlist.isSameAs(audioService.getPlaylist());
						isSelected = isSelected && playlist.isCurrentIndex(id);
						if (isSelected) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case STOP: {
					if (audioService != null && playlist != null) {
						boolean isSelected = playlist.isSameAs(audioService.getPlaylist());
						isSelected = isSelected && playlist.isCurrentIndex(id);
						if (isSelected) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case RESET: {
					if (audioService != null && playlist != null) {
						boolean listChanged = false;
						boolean isSelected = playlist.isSameAs(audioService.getPlaylist());
						isSelected = isSelected && playlist.isCurrentIndex(id);
						// The current track is rewound to 0; in both branches a bound cache
						// service records size 0 for the row's uri, and the list is redrawn.
						if (isSelected) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(id), 0);
							}
							listChanged = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(id), 0);
								listChanged = true;
							}
						}
						if (listChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) { 
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case DELETE_CACHED: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							// Deletes through the bound service, or through a DELETE intent when
							// it is not bound.
							if (cacheService != null) {
								cacheService.deleteItem(track.uri);
							} else {
								Intent deleteIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A background of -1 leaves the controls' background as it is; the foreground goes to
	 * applyThemeColors, where -1 means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
 
	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces this screen's
	 * list, a missing file triggers an expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = false;
				if (audioService != null) {
					// Computed against the previous playlist: the service counts as playing this
					// screen's list when it has none or holds the same list.
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						isPlaying = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio305458_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The reloaded list takes the stored modes and the service's current track
					// before the rows are rebuilt.
					setRefreshedPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded list is saved back to the same file.
					savePlaylistToFile();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							// A paused service should show a steady time label, so blinking stops.
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkHandler != null) {
									blinkHandler.stop();
								}
							}
						}
					}
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						isPlaying = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Audio305458_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setRefreshedPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not an expanded list was returned.
				stopRefreshAnimation();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status string is read back with valueOf, so it must name a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) { 
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}
 
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent broadcastIntent) { }
	}


	/**
	 * Ignores every broadcast unless the service plays this screen's playlist; state changes drive
	 * buttons, blinking and progress, while position, title and error broadcasts update the seek
	 * bar and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean isPlaying = isPlayingPlaylist();
			if (isPlaying) {
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
					final String stateString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					final AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateString);
					switch (status) {
						// Preparing shows the pause button, starts blinking and zeroes the
						// progress until playback begins.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null) { 
								blinkHandler.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkHandler != null && currentTimeView != null) { 
								blinkHandler.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On Stopped the title is blanked unless it already shows the no_track
							// message.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						}
						case Playing: {
							// Playing rebuilds the seek bar, which also restarts the one-second
							// progress updates.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null) { 
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinkHandler != null) { 
								blinkHandler.stop();
							}
							if (currentTimeView != null) {
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						default: {
							break;
						}
					}
					// Rows are redrawn after each state change so the list reflects the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { 
						adapter.notifyDataSetChanged();
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
					// Empty now-playing text shows no_track; while stopped, other text is blanked
					// unless the title already shows no_track.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										title = "";
									}
								}
							}
						}
					}
					setTrackTitle(title);
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
					final String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
					if (status != null) {
						setTrackTitle(status);
					}
				}
			}
		}
	}
 

	/**
	 * Background pass over the playlist that reconciles the cache service's records with files on
	 * disk and with playback, returning whether any record changed so onPostExecute can redraw the
	 * rows.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio305458 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDelete = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				AudioItem current;
				if (activity.audioService != null) {
					boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (isSameList) {
						current = activity.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int i = 0;
					// isCancelled is checked for each item, so onStop's cancel(true) ends the loop
					// early.
					for (int count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheitem = activity.cacheService.getCacheItem(uri);
								if (cacheitem.complete) {
									// stillCached becomes true only when
									// CachePreferences.isCacheEnabled() holds and the cached file
									// exists; otherwise the record is marked incomplete.
									boolean stillCached = false;
									if (autoDelete) {
										if (activity.cacheService != null) {
											if (uri != null && uri.length() > 0) {
												File file = new File(activity.cacheService.getFilePath(uri));
												if (file.exists()) {
													stillCached = true;
												}
											}
										}
									}
									if (!stillCached) {
										activity.cacheService.setItemComplete(uri, false);
										cacheChanged = true;
									}
								}
								CacheItem.CacheState status = cacheitem.state;
								// Queued items start downloading when auto download is on, and
								// only if cacheable and not a live stream.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record that is not the service's
									// current track is set back to STOPPED.
									if (!isSameList || !isCurrent) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match the service.
							if (isSameList && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the completeness check runs, and no playback status
					// is touched.
					int i = 0;
					for (int count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheitem = activity.cacheService.getCacheItem(uri);
								if (cacheitem.complete) {
									boolean stillCached = false;
									if (autoDelete) {
										if (activity.cacheService != null) {
											if (uri != null && uri.length() > 0) {
												File file = new File(activity.cacheService.getFilePath(uri));
												if (file.exists()) {
													stillCached = true;
												}
											}
										}
									}
									if (!stillCached) {
										activity.cacheService.setItemComplete(uri, false);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					if (activity.cacheService == null) {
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
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) { 
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
