/*
 * Runs the audio-playlist screen: it gets a playlist, shows it in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for cached downloads, and mirrors the
 * playback state in the control bar. onStart binds both services and registers three broadcast
 * receivers, and onStop saves the playlist, unbinds the services and unregisters the receivers, so
 * code that needs a service checks audioService or cacheService for null first. The playlist is
 * either built at once from resource arrays or delivered later to PlaylistManagerReceiver by
 * Audio305693_PlaylistManager, and adoptPlaylist then hands it to the service while keeping the
 * current track. Shuffle and repeat modes are saved in a shared preferences file, while scroll
 * position and current track go to the activity's own preferences. The ringtone, notification and
 * alarm context actions pass through a write-settings step and a storage-permission step before
 * SetRingtoneService is started.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar buttons, and receives row taps and row
 * context-menu creation from PlaylistAdapter.
 */
public class Audio305693 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so one instance serves every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static ParentChecker playerHelper = new ParentChecker();

	/**
	 * Holds the window colour from onToolbarSwatchReady, which also paints it as the background of
	 * the music controls.
	 */
	private int toolbarColor;
	/**
	 * Holds the last text given to setTrackTitleText, even when the title view could not be found.
	 * It is kept across restarts and compared with the no_track string to decide whether a stopped
	 * player clears the title.
	 */
	private String statusText;
	/**
	 * Taken from the binder in playbackConnection and cleared in onDestroy. It is null until the
	 * first bind completes, so every use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Holds the return value of bindService, so it is true as soon as the bind is accepted, before
	 * cacheConnection's callback runs; onStop uses it to decide whether to unbind.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and set back to null in onStop. This keeps a receiver from being registered
	 * twice.
	 */
	private Audio305693.SetRingtoneReceiver ringtoneReceiver;
	private Audio305693.PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and reused. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track-info dialog. showTrackInfo resets it to 0 for new info,
	 * and the instance state carries it across recreation so the description reopens at the same
	 * place.
	 */
	int trackInfoScrollY;
	/**
	 * Text that onPrepareDialog shows in the track-info dialog. A section is hidden when its value
	 * is null or empty, and showTrackInfo always sets artist, album and year to empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose info is being fetched. It is set before showDialog(3), cleared when the
	 * info arrives or the fetch is cancelled, and saved in the instance state so a recreated
	 * activity can restart the fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URI of the last live stream whose metadata came back empty. isNewTrackStatus
	 * compares against it, so asking again for the same stream shows empty info at once without a
	 * new fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable. When true, the list is loaded and expanded through
	 * Audio305693_PlaylistManager and written back to its file on stop; when false, it is built
	 * straight from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create with no saved state. Whichever of refreshPlaylistAdapter and
	 * onServiceConnected first finds both a playlist and a service may start track 0, and then
	 * clears the flag.
	 */
	private boolean needsInitialLoad;
	private boolean retainedConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that came before the options menu existed.
	 * onCreateOptionsMenu applies it once refreshMenuItem is available.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether the refresh action stays in the options menu. It is set when the playlist is
	 * expandable and kept across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader playlistHolder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved. onCreate resolves it once through ColorResolver, and the share
	 * fallback passes it to ColorResolver again.
	 */
	int themeIndex = -1;
	/**
	 * Together with pendingTrackIndex, carries a ringtone-type action across the permission
	 * dialogs and the settings screen. -1 means nothing is pending, and every path that completes
	 * or abandons the action resets both fields.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the one already shown instead of
	 * queueing another.
	 */
	private Toast toast = null;
	/**
	 * These starting values are overwritten by applyToolbarColors, which onCreate calls before any
	 * icon uses them.
	 */
	private int toolbarTint = -536870913;
	private int accentTint = -536870913;

	/**
	 * serviceBindRequested is set when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind still in progress is undone too, and
	 * both flags stop onStart and playTrackAt from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
	 * onCreateOptionsMenu keeps share as an action. onContextItemSelected checks them again before
	 * acting.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it,
	 * such as the work in showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;


	/**
	 * Builds the share text for an item as the title, then a bracketed list of whichever of
	 * artist, album and year are non-empty, then the URI for cacheable items. For example, title
	 * "Intro", artist "Band", album "Live" and no year give "Intro (Band, Live)". With no title,
	 * the URI alone is used and is not added a second time. A null track gives an empty name. The
	 * result is always wrapped in the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlaying = "";

		if (track != null) {
			nowPlaying = track.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {

				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying += " (";

					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying += ", " + album;
						}
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveAlbum) {
						nowPlaying += album;
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// Cacheable items are remote, so their URI is appended to give the recipient a
				// link; a space separates it only when text is already present.
				if (track.isCacheable()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += track.uri;
				}
			} else {
				if (track.uri != null && track.uri.length() > 0) {
					nowPlaying = track.uri;
				} else {
					nowPlaying = "";
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the action first, so the permission dialog and onRequestPermissionsResult can find
	 * the row and action later. The request code doubles as the permission request code, so the
	 * system result comes back under 1, 2 or 3.
	 */
	private void requestStoragePermission(int requestCode, int itemPosition) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = itemPosition;

		// When permission is already held, the action runs at once and
		// the pending state is cleared.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// The rationale dialog asks the system for the permission only on OK, and uses the
				// recorded code so the result maps back to the same action.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								// Declining or cancelling drops the pending action, so a later permission
								// result does nothing with stale values.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio305693.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											Audio305693.this.pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Audio305693.this.pendingRequestCode = -1;
									Audio305693.this.pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio305693.this.pendingRequestCode = -1;
								Audio305693.this.pendingTrackIndex = -1;
							}
						});
			} else {
				// With no rationale to show, the system prompt appears directly, and its answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						requestCode);
			}
		} else {
			// Request code 3 becomes type 4, the alarm value in getTypeLabel, while codes 1 and 2
			// keep their values. Any other code does nothing here but still clears the pending
			// state below.
			switch (requestCode) {
			case 1:
				setAsRingtoneOrSound(itemPosition, 1);
				break;
			case 2:
				setAsRingtoneOrSound(itemPosition, 2);
				break;
			case 3:
				setAsRingtoneOrSound(itemPosition, 4);
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Receives fetched metadata for an item and shows it. It clears the task and pending item at
	 * once, so a later cancel or save does not refer to a finished fetch, and does the UI work in
	 * a posted runnable so the progress dialog (3) is removed and the info dialog (2) shown on the
	 * UI thread.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata info) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			final AudioItem i = item;
			final TrackMetadata m = info;
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio305693.this.removeDialog(3);
					// The empty-metadata marker is compared by reference, so only
					// TrackMetadata.empty() itself counts as "no metadata".
					if (m != null && m != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						// A non-empty song title is placed below the item title after a blank
						// line; for example "Radio" and "Song" become "Radio", an empty line, then
						// "Song".
						if (m.getSongTitle().length() > 0) {
							Audio305693.this.trackInfoTitle = i.title + newline
									+ newline + m.getSongTitle();
						} else {
							Audio305693.this.trackInfoTitle = i.title;
						}

						// The stream block starts with an online line when status is non-zero and
						// an offline line when it is 0, followed by current and unique listeners,
						// peak, maximum and bitrate, one per line.
						Audio305693.this.trackInfoShoutcast = (m.status != 0 ? Audio305693.this
								.getString(R.string.metadata_status_online)
								: Audio305693.this
										.getString(R.string.metadata_status_offline))
								+ newline
								+ Audio305693.this
										.getString(
												R.string.metadata_current_listeners,
												Integer.valueOf(m.currentListeners),
												Integer.valueOf(m.uniqueListeners))
								+ newline
								+ Audio305693.this.getString(
										R.string.metadata_peak_listeners,
										Integer.valueOf(m.peakListeners))
								+ newline
								+ Audio305693.this.getString(
										R.string.metadata_max_listeners,
										Integer.valueOf(m.maxListeners))
								+ newline
								+ Audio305693.this.getString(
										R.string.metadata_bitrate,
										Integer.valueOf(m.bitrate));
					} else {
						Audio305693.this.trackInfoTitle = i.title;
						Audio305693.this.trackInfoShoutcast = "";
					}

					Audio305693.this.trackInfoArtist = "";
					Audio305693.this.trackInfoAlbum = "";
					Audio305693.this.trackInfoYear = "";
					Audio305693.this.trackInfoDescription = i.description;
					Audio305693.this.trackInfoScrollY = 0;
					Audio305693.this.showingTrackInfo = true;
					Audio305693.this.showDialog(2);
					// An empty result for a URI not yet recorded is remembered, so the next
					// request for the same stream skips the network fetch in onPrepareDialog.
					if ((m == null || m == TrackMetadata.empty()) && Audio305693.this.isNewTrackStatus(i.uri)) {
						Audio305693.this.lastBadHtml = i.uri;
					}
				}
			});
		}

	}

	/**
	 * SHUFFLE tints the indicator with toolbarTint so it stands out, and every other mode uses
	 * accentTint. The SHUFFLE branch changes only the tint and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(this.getResources()
						.getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(this.accentTint,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(this.toolbarTint,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(this.getResources()
						.getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(this.accentTint,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}

	}

	/**
	 * Applies the mode to the activity's playlist first, then to the service's. The service list
	 * is shuffled only when there is no activity list or when hasSameOrder reports a different
	 * order, so a list the two share is not shuffled a second time. The mode is then saved and the
	 * icon updated, and the toast appears only for a non-empty message, so the options-menu
	 * callers pass null.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffle, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					if (!servicePlaylist.hasSameOrder(this.playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIcon(shuffle);
		// Shuffle and repeat are kept in the shared PREFS_NAME file, while list position and track
		// are kept in the activity's own getPreferences file. commit() writes synchronously, so
		// the next getSavedShuffleMode() sees the new value.
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffle.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Both active modes use toolbarTint and OFF uses accentTint; ONE_TRACK is the only mode shown
	 * with the repeat-one drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(this
						.getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.accentTint,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(this
						.getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(this.toolbarTint,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(this
						.getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(
						this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(this.toolbarTint,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(this
						.getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.accentTint,
						PorterDuff.Mode.SRC_IN);
				break;
			}

		}
	}

	/**
	 * Sets the mode on the service and on the activity list separately, since they may be
	 * different objects, then updates the icon and saves the mode so getSavedRepeatMode returns
	 * it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIcon(mode);
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Both buttons share actionHandler, which tells them apart by the which argument. Closing the
	 * dialog with back or an outside touch goes to cancelHandler instead, so callers must clear
	 * their pending state in both handlers.
	 */
	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener actionHandler,
			final DialogInterface.OnCancelListener cancelHandler) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message)
				.setPositiveButton(android.R.string.ok, actionHandler).setNegativeButton(android.R.string.cancel, actionHandler)
				.setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Exactly one of play and pause is visible when both views exist. Pause shows only when
	 * playback is on and the service holds this screen's playlist; for example, while the service
	 * plays another list, play stays visible here. The view lookups are cached after the first
	 * success.
	 */
	private void updatePlayPauseButtons(boolean nowPlaying) {
		boolean isPlaying = false;
		if (nowPlaying && this.isCurrentPlaylistActive()) {
			isPlaying = true;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this
					.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this
					.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Returns false for a null URI or for the stream already recorded in lastBadHtml, and true for
	 * any other URI.
	 */
	private boolean isNewTrackStatus(String status) {
		return status != null
				&& !status.equals(this.lastBadHtml);
	}

	/**
	 * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult then continues to the
	 * storage-permission step if the right was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int itemPosition) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = itemPosition;
		this.showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
							Audio305693.this.startActivityForResult(intent,
									50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio305693.this.pendingRequestCode = -1;
							Audio305693.this.pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio305693.this.pendingRequestCode = -1;
						Audio305693.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded or expanded list to the service while keeping the current track. If the
	 * service's list matches the activity's list, no index work is done. If it differs and is not
	 * the same as the new list, the method returns early and the service keeps its own list.
	 * Otherwise the index comes from the service's current index when that item is the one
	 * playing, or else from a search of the new list, first by item and then by URI.
	 */
	private void adoptPlaylist(Playlist list) {
		if (this.audioService != null && list != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(list)) {
						return;
					}

					// For example, if the service's index points at row 3 but the playing item is
					// now row 5 in the new list, indexOf or indexOfUri returns 5, and that index
					// is applied only if it is valid for the list.
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(newIndex),
									this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							newIndex = list.indexOf(current);
							if (newIndex == -1) {
								newIndex = list.indexOfUri(current.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					if (list.isValidIndex(newIndex)) {
						list.setCurrentIndex(newIndex);
					}
				}

				// Copies the service's playback state so the new list shows playing or paused
				// correctly. When the service has no list, this copy and the index search are both
				// skipped.
				list.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(list);
			this.audioService.startIndex = 0;
		}

	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast
						.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * A tint of -1 means the colour is resolved from the toolbar_theme attribute; any other value
	 * is used as given. The accent is derived from that theme with toolbarTint as its fallback,
	 * and the play and pause buttons, track title, current time, previous, next and total time use
	 * toolbarTint, while the shuffle and repeat indicators use the accent.
	 */
	private void applyToolbarColors(int tint) {
		if (tint == -1) {
			int themeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				this.toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils
						.getThemedContext(this, themeId));
			}
		} else {
			this.toolbarTint = tint;
		}

		this.accentTint = this.toolbarTint;
		int themeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			this.accentTint = ThemeUtils
					.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
							this.toolbarTint);
		}

		ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		playIcon = (ImageView) this.findViewById(R.id.pause);
		if (playIcon != null) {
			playIcon.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleStatus = (TextView) this.findViewById(R.id.track_title);
		if (titleStatus != null) {
			titleStatus.setTextColor(this.toolbarTint);
		}
		titleStatus = (TextView) this.findViewById(R.id.time_current);
		if (titleStatus != null) {
			titleStatus.setTextColor(this.toolbarTint);
		}

		ImageView controlIcon = (ImageView) this.findViewById(R.id.prev);
		if (controlIcon != null) {
			controlIcon.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		controlIcon = (ImageView) this.findViewById(R.id.next);
		if (controlIcon != null) {
			controlIcon.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		controlIcon = (ImageView) this
				.findViewById(R.id.indicator_shuffle);
		if (controlIcon != null) {
			controlIcon
					.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		}
		controlIcon = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (controlIcon != null) {
			controlIcon
					.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.toolbarTint);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone (type 1) has telephony.
	 * Only then does it start SetRingtoneService with the item, the playlist folder and the type;
	 * each failed check shows its own toast.
	 */
	private void setAsRingtoneOrSound(int itemIndex, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								this.getString(
										R.string.unable_to_set_live_stream,
										this.getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && type == 1) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						intent.putExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
								type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					this.getString(
							R.string.unable_to_set_no_external_storage,
							this.getTypeLabel(type)), Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * The view is looked up once and cached; onStop does not clear this cache, unlike the title
	 * and seek bar.
	 */
	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this
					.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}

	}

	/**
	 * Marks the row current, gives the playlist to the service and sends the play action with the
	 * row index. If the adapter has no item at that position, or the service is not bound yet,
	 * nothing is sent.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
				.getAdapter();
		AudioItem selected = null;
		if (adapter != null) {
			selected = adapter.getItem(position);
		}

		if (selected != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			// The service is started before it is bound, so playback can go on after the activity
			// unbinds in onStop.
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Clearing the cached title view makes the next updateSeekBar read the service's
			// now-playing text again, because that method sets the title only when the view is not
			// cached.
			this.trackTitleView = null;
			// When not yet bound, the seek bar is refreshed later in onServiceConnected; when
			// already bound, it is refreshed here.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}

	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this
					.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	/**
	 * Returns "audio_event"; the callers in this class ignore the result.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a ringtone type to its label: 1 ringtone, 2 notification, 4 alarm. Any other value
	 * throws, which is why request code 3 is turned into 4 before this point.
	 */
	private String getTypeLabel(int type) {
		String label = null;
		switch (type) {
		case 1:
			label = this.getString(R.string.ringtone);
			break;
		case 2:
			label = this.getString(R.string.notification_sound);
			break;
		case 4:
			label = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * statusText is set before the view lookup, so the text is saved in the instance state even
	 * when the title view is missing.
	 */
	private void setTrackTitleText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this
					.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}

	}

	/**
	 * Builds an empty playlist shell with this screen's id, the saved modes and this class as
	 * owner, and places it as the manager's current playlist before starting the service. The
	 * intent carries only resource array ids and the file name. The manager fills the shell, saves
	 * it and reports back with PLAYLIST_EXPANDED, and refresh progress is shown in the meantime.
	 */
	private void startPlaylistManagerExpand() {
		Intent intent = new Intent(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio305693_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.playlistId = "Audio305693/playlist_788346_504518_305693";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getSavedShuffleMode();
		expander.repeatMode = this.getSavedRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio305693_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio305693_track_files);
		intent.putExtra(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio305693_track_titles);
		intent.putExtra(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio305693_track_descriptions);
		intent.putExtra(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio305693_track_types);
		intent.putExtra(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
				"Audio305693_playlist.json");
		intent.putExtra(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(intent);
		this.showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * back to the row saved by saveListPosition (0 if none).
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, this.playlist,
						R.layout.audio_list_row_audio305693));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// By Java precedence the test is "stopped, or paused while on another list". A stopped
			// service or one paused elsewhere starts row 0, while a service paused on this list is
			// left paused. The flag is cleared either way.
			if (this.needsInitialLoad && this.playlist != null && this.audioService != null) {
				boolean isActive = this.playlist.isSameAs(this.audioService
						.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused()
						&& !isActive) {
					this.playTrackAt(0);
				}

				this.needsInitialLoad = false;
			}
		}

	}

	/**
	 * Reads the saved name, using OFF's name as the default. Enum.valueOf throws for a name that
	 * is not a constant, so the fallbacks to the playlist, the service and then OFF apply only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
							PREF_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup as getSavedRepeatMode, for the shuffle mode, with SEQUENTIAL as the default name
	 * and the last fallback.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
							PREF_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL
									.name()));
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
	 * Stores the first fully visible row, using 0 when none is fully visible, for example during a
	 * half-scrolled list. Playback state and current index are written only when a playlist
	 * exists, and commit writes them at once, before the activity pauses or the list is refreshed.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int topItem = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (topItem == -1) {
				topItem = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor;
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, topItem);
					if (this.playlist != null) {
						editor.putString(PREF_PLAYER_STATE,
								this.playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK,
								this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Returns false when either the service or the playlist is missing. Otherwise the answer comes
	 * from isSameAs on the service's playlist, and most UI updates and broadcasts in this class
	 * depend on it.
	 */
	private boolean isCurrentPlaylistActive() {
		return this.audioService == null
				|| this.playlist == null ? false : this.playlist
				.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before Android M the right to change system settings needs no runtime grant, so it counts as
	 * held.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
				.canWrite(this) : true;
	}

	// Start blinking the elapsed-time label while playback is paused
	private void startBlinking() {
		if (this.blinkTicker != null) {
			this.blinkTicker.start();
		}
	}

	/**
	 * Acts only when the time view is known, and forces it visible so stopping between ticks does
	 * not leave the label hidden.
	 */
	private void stopBlinking() {
		if (this.blinkTicker != null && this.currentTimeView != null) {
			this.blinkTicker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when a cache service is bound, the URL is non-empty and the file at the path the
	 * cache gives exists on disk.
	 */
	private boolean isCachedFileAvailable(String url) {
		return this.cacheService != null && url != null && url.length() > 0
				&& new File(this.cacheService.getFilePath(url)).exists();
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
	 * This hides the ringtone entry and blocks setting a ringtone on such devices.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService("phone");
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view at once if the menu item exists; otherwise the request is
	 * remembered until onCreateOptionsMenu runs.
	 */
	private void showRefreshItem() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenActionReady = false;
		} else {
			this.startProgressWhenActionReady = true;
		}

	}

	/**
	 * Also drops any remembered request, so a menu created later does not show progress for a
	 * finished or failed expansion.
	 */
	void hideRefreshItem() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenActionReady = false;
	}

	/**
	 * Looks the seek bar up again each time, because onStop clears the reference. The bar is
	 * enabled only while the service plays this screen's list. A position or duration of -1
	 * becomes 0 and "0:00", and while playing, progressUpdater is scheduled one second later and
	 * keeps scheduling itself.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isCurrentPlaylistActive()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when the title view is not cached,
					// which happens after playTrackAt or onStop clears it.
					if (this.trackTitleView == null) {
						this.setTrackTitleText(this.audioService.getNowPlayingText());
					}

					int currentPosition = this.audioService.getPosition();
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						this.setCurrentTimeText(TimeFormatter
								.format(currentPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int totalPosition = this.audioService.getDuration();
					if (totalPosition != -1) {
						this.setTotalTimeText(TimeFormatter.format(totalPosition));
					} else {
						this.setTotalTimeText("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The listener seeks only for user drags, and only while this list is the
				// service's; the time label follows the drag in both cases.
				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(
									SeekBar seekBar, int progress,
									boolean fromUser) {
								if (fromUser && Audio305693.this.audioService != null) {
									if (Audio305693.this.isCurrentPlaylistActive()) {
										Audio305693.this.audioService
												.seekTo(progress);
									}

									Audio305693.this
											.setCurrentTimeText(TimeFormatter
													.format(progress));
								}

							}

							@Override
							public final void onStartTrackingTouch(
									SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(
									SeekBar seekBar) {
							}
						});
				this.updatePlayPauseButtons(this.audioService
						.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * The playlist is handed over through the manager's static current-playlist slot, and the
	 * intent carries only the file name. The PLAYLIST_SAVED broadcast that follows is ignored by
	 * PlaylistManagerReceiver.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.action.SAVE",
				null, this, Audio305693_PlaylistManager.class);
		intent.putExtra(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
				"Audio305693_playlist.json");
		Audio305693_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as the -1 a RecyclerView reports for a row being removed, are
		// ignored.
		if (position >= 0) {
			this.playTrackAt(position);
			Audio305693.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}

	}

	/**
	 * Each entry's item id is the row position and its group id is the action, which is how
	 * onContextItemSelected knows both. The track-info entry (group 6) is added only when the row
	 * has an item, and the ringtone entry also requires telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu,
			final int itemPosition) {
		if (this.playlist != null && this.playlist.isValidIndex(itemPosition)) {
			AudioItem item = this.playlist.getItem(itemPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemPosition, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.showRingtoneItem && this.hasTelephony()) {
				menu.add(1, itemPosition, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (this.showNotificationItem) {
				menu.add(2, itemPosition, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (this.showAlarmItem) {
				menu.add(3, itemPosition, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (this.showShareItem) {
				menu.add(4, itemPosition, 0,
						R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio305693_activity_title);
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
		return this.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return playerHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission. If the right is now held and an action is pending, the
	 * storage step is retried with the same code and row; otherwise the pending action is dropped.
	 * Every result is also passed to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1
						&& this.pendingTrackIndex != -1) {
					this.requestStoragePermission(this.pendingRequestCode,
							this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play gives the service this playlist and its current index (0 without a playlist) with
	 * player type 0. Pause and stop only send their action. Previous and next go through the
	 * service while it plays this list; otherwise they move this list's current index and redraw
	 * the rows without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null,
							this, this.audioService.getClass());
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio305693.getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				if (this.isCurrentPlaylistActive()) {
					Intent intent = new Intent(
							this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isCurrentPlaylistActive()) {
					Intent intent = new Intent(
							this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist
							.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Playlist.RepeatMode repeatMode;
				// The new shuffle state is the opposite of the saved one, not of the playlist
				// field, so the toggle matches what onPrepareOptionsMenu shows.
				if (id == R.id.indicator_shuffle) {
					if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								this.getString(R.string.audio_shuffle_is_off));
					}
				} else if (id == R.id.indicator_repeat) {
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
					// its own toast.
					repeatMode = this.getSavedRepeatMode();
					switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
					}
				}
			}
		}

	}

	/**
	 * The item id is the row position and the group id the action, as set in
	 * onCreateTrackContextMenu. For example, choosing the alarm entry on row 5 gives group 3 and
	 * id 5, which leads to requestStoragePermission(3, 5), or to the write-settings step first. An
	 * id of -1 is passed to the base class, and so is any unknown group.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int itemPosition = item.getItemId();
		if (itemPosition != -1) {
			AudioItem audioItem;
			String nowPlaying;
			Intent intent;
			switch (item.getGroupId()) {
			// Ringtone-type actions need the write-settings right before the storage permission,
			// so a missing right routes through requestWriteSettingsPermission first; groups 2 and
			// 3 follow the same pattern.
			case 1:
				if (this.showRingtoneItem) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(1, itemPosition);
					} else {
						this.requestWriteSettingsPermission(1, itemPosition);
					}
				}
				break;
			case 2:
				if (this.showNotificationItem) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(2, itemPosition);
					} else {
						this.requestWriteSettingsPermission(2, itemPosition);
					}
				}
				break;
			case 3:
				if (this.showAlarmItem) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(3, itemPosition);
					} else {
						this.requestWriteSettingsPermission(3, itemPosition);
					}
				}
				break;
			// Shares the row's now-playing text as plain text through ACTION_SEND. A missing item
			// or playlist shows an error toast and no chooser.
			case 4:
				if (this.showShareItem) {
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(itemPosition);
						intent = null;
						if (audioItem != null) {
							nowPlaying = this.buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = this.getString(
										R.string.listening_to, ColorResolver
												.resolve(this, this.themeIndex));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT",
									nowPlaying);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Stores the item and opens the progress dialog; onPrepareDialog for id 3 then starts
			// the matching info task.
			case 6:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemPosition);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingTrackItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			// Downloads the row's file for offline use, either through the bound cache service or,
			// when it is not bound, by starting AudioCacheService with a DOWNLOAD intent. This
			// group sets the autoplay flag to true, while group 12 sets it to false.
			case 11:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemPosition);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadItem(audioItem.uri, false, true);
						} else {
							intent = new Intent(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
									true);
							this.startService(intent);
						}

						Audio305693.getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemPosition);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadItem(audioItem.uri, false, false);
							// With the service bound the download is already queued, so this break
							// skips the intent fallback below.
							break;
						}

						intent = new Intent(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
								false);
						this.startService(intent);
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback for it.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					audioItem = this.playlist.getItem(itemPosition);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				this.playTrackAt(itemPosition);
				Audio305693.getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrackAt(itemPosition);
				Audio305693.getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row that is current in the service's list, so
			// choosing them on any other row does nothing.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemPosition)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					intent = new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemPosition)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					intent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			// On the playing row this seeks to the start and resets the cached size to 0. On any
			// other row only the cached size is reset, and only when the cache is bound. The rows
			// are redrawn only if something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean updated = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(itemPosition)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setItemSize(
									this.playlist.getUri(itemPosition), 0);
						}

						updated = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemSize(this.playlist.getUri(itemPosition),
								0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service, or with a DELETE intent to
			// AudioCacheService when it is not bound.
			case 19:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemPosition);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(audioItem.uri);
							break;
						}

						intent = new Intent(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
								audioItem.uri);
						this.startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved fields and then chooses
	 * where the playlist comes from. If the manager is idle, an expandable playlist is requested
	 * from its file and any other playlist is built at once from the resource arrays. If the
	 * manager is already busy, the screen waits for its broadcast and shows refresh progress while
	 * it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// attach custom activity title
		this.setToolbarTitle(R.string.Audio305693_activity_title);

		// Inflation replaces the stub in the layout, so later lookups of the control ids find the
		// inflated views.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the ids from its own XML.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this
					.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this
					.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this
				.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeIndex == -1) {
			this.themeIndex = ColorResolver.resolve(this);
		}

		// True when a track-info fetch was in progress at save time; it affects the file age
		// passed to the manager below.
		boolean haveReconnectInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			haveReconnectInfo = this.pendingTrackItem != null;
			this.trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitleText(this.statusText);
			}

			this.startProgressWhenActionReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start may auto-play; after a rotation or restore the player is left as it
		// was.
		this.needsInitialLoad = savedInstanceState == null;
		if (!Audio305693_PlaylistManager
				.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio305693_track_types,
					R.array.Audio305693_track_files);
			Playlist.PlaylistExpander expander;
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// One day is the accepted age of the saved playlist file. While a
				// track-info dialog is showing or being restored, 0 is passed instead.
				long expiration = 0L;
				if (!this.showingTrackInfo && !haveReconnectInfo) {
					expiration = DateUtils.DAY_IN_MILLIS;
				}

				// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// makes PlaylistManagerReceiver start an expansion from the resource arrays.
				Intent loadIntent = new Intent(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.action.LOAD",
						null, this, Audio305693_PlaylistManager.class);
				loadIntent.putExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
						"Audio305693_playlist.json");
				loadIntent.putExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
						expiration);
				this.startService(loadIntent);
			} else {
				// Non-expandable lists are built here with the saved modes, so they exist before
				// any service connects; refreshPlaylistAdapter may then start playback if the
				// service is already bound.
				expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio305693/playlist_788346_504518_305693";
				expander = expander.addTracks(this,
						R.array.Audio305693_track_files,
						R.array.Audio305693_track_titles,
						R.array.Audio305693_track_descriptions,
						R.array.Audio305693_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.getSavedShuffleMode();
				expander.repeatMode = this.getSavedRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			// After a restore these flags came from the saved state, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio305693_track_types,
						R.array.Audio305693_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio305693_PlaylistManager
					.isExpanding(this)) {
				this.showRefreshItem();
			}
		}

		// The hardware volume keys act on playback volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.findViewById(R.id.contentAdLayout);
		AdManager.initialize();
		Display display = ((WindowManager) this
				.getSystemService("window")).getDefaultDisplay();
		// Records the display rotation at creation time.
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to resolve the colour from the toolbar theme, since no
		// swatch has arrived yet.
		this.applyToolbarColors(-1);
	}



	/**
	 * Dialog 2 is the track-info view and dialog 3 the fetching-progress dialog. The framework
	 * keeps created dialogs, so onPrepareDialog fills the content on each showing. Cancelling
	 * dialog 3 cancels the running task and removes the dialog, so the next showDialog(3) builds a
	 * new one; it does nothing if no task is running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 2: 
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							Audio305693.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio305693.this.showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(this.getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (Audio305693.this.trackInfoTask != null) {
						Audio305693.this.trackInfoTask.cancel(true);
						Audio305693.this.trackInfoTask = null;
						Audio305693.this.pendingTrackItem = null;
						Audio305693.this.removeDialog(3);
					}
				}
			});
			result = pd;
			break;
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	/**
	 * Share is forced into the toolbar when enabled and removed otherwise. The refresh item is
	 * kept only for expandable playlists, and a progress request made before the menu existed is
	 * applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// SHOW_AS_ACTION_ALWAYS keeps share visible in the toolbar.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenActionReady) {
				this.showRefreshItem();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running info task so it cannot report to a destroyed activity, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
	}

	/**
	 * Refresh saves the scroll position before expanding, so refreshPlaylistAdapter can return to
	 * the same row when the expanded list arrives. The shuffle entries return false so the base
	 * class also sees them. Go-to-current-track only shows the no_current_track toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		String nowPlaying;
		Intent intent;
		AudioItem audioitem;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.refresh:
			this.saveListPosition();
			this.startPlaylistManagerExpand();
			Audio305693.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			handled = false;
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			nowPlaying = "";
			// A prepared service gives the live now-playing text, and the no_track placeholder is
			// not shared as a title. Otherwise the list's current item is used. As a last resort,
			// the activity title fills the message.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String trackTitle = this.audioService.getNowPlayingText();
				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle.equals(this
								.getString(R.string.no_track))) {
					nowPlaying = this.getString(R.string.listening_to,
							trackTitle);
				}

				AudioItem audiotrackitem = this.audioService.getCurrentItem();
				if (audiotrackitem != null && audiotrackitem.isCacheable()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += audiotrackitem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				audioitem = this.playlist.getCurrentItem();
				nowPlaying = this.buildNowPlayingText(audioitem);
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = this.getString(R.string.listening_to,
						this.getString(R.string.Audio305693_activity_title));
			}

			intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", nowPlaying);
			this.startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
				this.startService(intent);
			}
			handled = true;
			break;
		default:
			handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and current track are saved on every pause, so they survive even if
		// the activity is not stopped normally.
		this.saveListPosition();
		retainedConfig = false;
	}

	/**
	 * For id 2, each section's heading, divider and text show only when its value is non-empty,
	 * and the description scroll is restored in a posted runnable so it runs after layout. For id
	 * 3, the info fetch for pendingTrackItem starts here, each time the progress dialog is about
	 * to show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle != null
							&& this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(this
								.getString(R.string.track_has_no_title));
					}
				}

				View subHeading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View subLine = this.trackInfoView
						.findViewById(R.id.artist_line);
				TextView subText = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null
						&& this.trackInfoArtist.length() > 0) {
					if (subHeading != null) {
						subHeading.setVisibility(View.VISIBLE);
					}

					if (subLine != null) {
						subLine.setVisibility(View.VISIBLE);
					}

					if (subText != null) {
						subText.setText(this.trackInfoArtist);
						subText.setVisibility(View.VISIBLE);
					}
				} else {
					if (subHeading != null) {
						subHeading.setVisibility(View.GONE);
					}

					if (subLine != null) {
						subLine.setVisibility(View.GONE);
					}

					if (subText != null) {
						subText.setVisibility(View.GONE);
					}
				}

				subHeading = this.trackInfoView
						.findViewById(R.id.album_heading);
				subLine = this.trackInfoView.findViewById(R.id.album_line);
				subText = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null
						&& this.trackInfoAlbum.length() > 0) {
					if (subHeading != null) {
						subHeading.setVisibility(View.VISIBLE);
					}

					if (subLine != null) {
						subLine.setVisibility(View.VISIBLE);
					}

					if (subText != null) {
						subText.setText(this.trackInfoAlbum);
						subText.setVisibility(View.VISIBLE);
					}
				} else {
					if (subHeading != null) {
						subHeading.setVisibility(View.GONE);
					}

					if (subLine != null) {
						subLine.setVisibility(View.GONE);
					}

					if (subText != null) {
						subText.setVisibility(View.GONE);
					}
				}

				subHeading = this.trackInfoView
						.findViewById(R.id.year_heading);
				subLine = this.trackInfoView.findViewById(R.id.year_line);
				subText = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if (this.trackInfoYear != null
						&& this.trackInfoYear.length() > 0) {
					if (subHeading != null) {
						subHeading.setVisibility(View.VISIBLE);
					}

					if (subLine != null) {
						subLine.setVisibility(View.VISIBLE);
					}

					if (subText != null) {
						subText.setText(this.trackInfoYear);
						subText.setVisibility(View.VISIBLE);
					}
				} else {
					if (subHeading != null) {
						subHeading.setVisibility(View.GONE);
					}

					if (subLine != null) {
						subLine.setVisibility(View.GONE);
					}

					if (subText != null) {
						subText.setVisibility(View.GONE);
					}
				}

				subHeading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				subLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				subText = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null
						&& this.trackInfoShoutcast.length() > 0) {
					if (subHeading != null) {
						subHeading.setVisibility(View.VISIBLE);
					}

					if (subLine != null) {
						subLine.setVisibility(View.VISIBLE);
					}

					if (subText != null) {
						subText.setText(this.trackInfoShoutcast);
						subText.setVisibility(View.VISIBLE);
					}
				} else {
					if (subHeading != null) {
						subHeading.setVisibility(View.GONE);
					}

					if (subLine != null) {
						subLine.setVisibility(View.GONE);
					}

					if (subText != null) {
						subText.setVisibility(View.GONE);
					}
				}

				subHeading = this.trackInfoView
						.findViewById(R.id.description_heading);
				subLine = this.trackInfoView
						.findViewById(R.id.description_line);
				subText = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (subHeading != null) {
						subHeading.setVisibility(View.VISIBLE);
					}

					if (subLine != null) {
						subLine.setVisibility(View.VISIBLE);
					}

					if (subText != null) {
						subText.setText(this.trackInfoDescription);
						subText.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posting delays the scroll until the ScrollView has laid out its new
							// text; scrolling at once would be limited by the old content height.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0,
											Audio305693.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (subHeading != null) {
						subHeading.setVisibility(View.GONE);
					}

					if (subLine != null) {
						subLine.setVisibility(View.GONE);
					}

					if (subText != null) {
						subText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = this.pendingTrackItem;
			if (item != null) {
				// A live stream already recorded in lastBadHtml gets empty info at once; any other
				// stream is queried with StreamTrackInfoTask.
				if (item.type.isLiveStream()) {
					if (!this.isNewTrackStatus(item.uri)) {
						this.showTrackInfo(item, TrackMetadata.empty());
					} else {
						this.pendingTrackItem = item;
						StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305693TrackCallback(this, item));
						this.trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				} else {
					this.pendingTrackItem = item;
					TrackInfoListener callback = new Audio305693TrackInfoListener(this, item);
					String assetName;
					String playlistFolder;
					String filePath;
					AssetFileDescriptor afd;
					// Asset paths are relative to the playlist folder, for example folder "audio"
					// and URI "track1.mp3" give "audio/track1.mp3"; an empty or null folder uses
					// the URI alone. Items that are not assets are fetched by RemoteTrackInfoTask.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						this.trackInfoTask = task;

						try {
							assetName = item.uri;
							playlistFolder = this.playlist != null ? this.playlist.folder : null;
							filePath = assetName;
							if (playlistFolder != null) {
								if ("".equals(playlistFolder)) {
									filePath = assetName;
								} else {
									filePath = playlistFolder
											+ "/" + assetName;
								}
							}

							afd = this.getAssets().openFd(filePath);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio305693.this.removeDialog(3);
										Toast.makeText(Audio305693.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio305693.this.removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * Checks the shuffle and repeat entries from the saved preferences each time the menu opens,
	 * so they match changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		MenuItem checkedItem;
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				checkedItem = shuffleMenu
						.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
				}

				checkedItem = repeatMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 run the action recorded in pendingTrackIndex with types 1, 2 and 4 when the
	 * first result is a grant. A denial does nothing, and the pending state is cleared after every
	 * result, including codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(this.pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(this.pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(this.pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if (this.playlistExpandable) {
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
		// Set when the activity is being recreated for a configuration change; onPause resets it
		// to false.
		this.retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog shows; otherwise the
	 * key is left out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo",
					this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scroll = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				this.trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds AudioService with a START intent but does not start it, so the service is started only
	 * by a play request. It also binds the cache service and registers the three receivers, then
	 * refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences
				.getDefaultPlayMode(this);
		if (!this.serviceBound
				&& !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent startIntent = new Intent(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound) {
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new Audio305693.AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new Audio305693.SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new Audio305693.PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.updateSeekBar();
	}

	/**
	 * Writes an expandable playlist back to its file unless a save is already running, then undoes
	 * every bind and registration made in onStart. The cached title and seek bar are cleared so
	 * they are looked up again, and progressUpdater stops once it sees the null seek bar.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			if (!Audio305693_PlaylistManager
					.isSaving(this)) {
				this.savePlaylistToFile();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheService = null;
		}

		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		// onServiceConnected starts the blinking again after the next bind when playback is paused.
		this.stopBlinking();
		this.hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int newWindowColor, int newTitleTextColor) {
		// -1 means no window colour was found, so the controls keep their background; the title
		// text colour is always passed on as the tint.
		if (newWindowColor != -1) {
			this.toolbarColor = newWindowColor;
			LinearLayout playerLayout = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(newTitleTextColor);
	}


	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * When a non-empty service list is the same as this screen's list, the activity adopts the
	 * service's object so both share one current index and state. An empty service list receives
	 * this screen's list instead, and a different non-empty list is left alone.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			Audio305693.this.audioService = (AudioService) ((ServiceBinder) binder)
					.serviceReference.get();
			Audio305693.this.serviceBound = true;
			Audio305693.this.updateSeekBar();
			// A service that is already paused starts the blinking of the elapsed time at once,
			// since no state broadcast will arrive for it.
			if (Audio305693.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio305693.this.startBlinking();
			}

			if (Audio305693.this.playlist != null && Audio305693.this.audioService != null) {
				Playlist servicePlaylist = Audio305693.this.audioService
						.getPlaylist();
				if (servicePlaylist != null
						&& servicePlaylist.size() != 0) {
					if (Audio305693.this.playlist.isSameAs(servicePlaylist)) {
						Audio305693.this.playlist = servicePlaylist;
						Audio305693.this.audioService.startIndex = 0;
						Audio305693.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio305693.this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio305693.this.audioService
							.setPlaylist(Audio305693.this.playlist);
					Audio305693.this.audioService.startIndex = 0;
					Audio305693.this.audioService.setAutoPlay(false);
				}

				// On a fresh launch only (needsInitialLoad is false after a restore), the first
				// track is started once the service is bound. The flag is cleared so that a rebind
				// from onStart does not restart it.
				// A service playing or paused on this same playlist is left alone.
				if (Audio305693.this.needsInitialLoad) {
					if (Audio305693.this.audioService.isStopped() || !Audio305693.this.playlist.isSameAs(Audio305693.this.audioService.getPlaylist())) {
						Audio305693.this.playTrackAt(0);
					}
					Audio305693.this.needsInitialLoad = false;
				}
			}

			// The icons are set from saved preferences, so they are correct even when no playlist
			// exists yet.
			Audio305693.this
					.updateShuffleIcon(Audio305693.this
							.getSavedShuffleMode());
			Audio305693.this
					.updateRepeatIcon(Audio305693.this
							.getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio305693.this.serviceBound = false;
		}
	};
	/**
	 * Once connected, the cache service is switched to this screen's own cache file, so its
	 * records belong to this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			Audio305693.this.cacheService = (AudioCacheService) ((ServiceBinder) binder)
					.serviceReference.get();
			Audio305693.this.cacheBound = true;
			Audio305693.this.cacheService.switchCache("Audio305693_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio305693.this.cacheBound = false;
			Audio305693.this.playlistHolder = null;
			Audio305693.this.cacheService = null;
		}
	};
	/**
	 * Each tick applies the current flag and then flips it. With the flag starting false, the
	 * first tick hides the time label and the next shows it. The tick interval is set inside
	 * BlinkTimer.
	 */
	private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio305693.this.currentTimeView != null) {
				if (Audio305693.this.blinkVisible) {
					Audio305693.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio305693.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio305693.this.blinkVisible = !Audio305693.this.blinkVisible;
			}

		}
	});
	/**
	 * Runs one second after each update while the service is playing, moving the seek bar and time
	 * label. It stops rescheduling when playback ends or when onStop has cleared the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio305693.this.audioService != null) {
				if (Audio305693.this.seekBar != null) {
					int newPosition = Audio305693.this.audioService.getPosition();
					if (newPosition != -1) {
						Audio305693.this.seekBar.setProgress(newPosition);
						Audio305693.this.setCurrentTimeText(TimeFormatter
								.format(newPosition));
					} else {
						Audio305693.this.seekBar.setProgress(newPosition);
						Audio305693.this.setCurrentTimeText("0:00");
					}

					if (Audio305693.this.audioService.isPlaying()) {
						Audio305693.this.seekBar.postDelayed(Audio305693.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * LOADED and EXPANDED both install the manager's playlist with the saved modes, pass it
	 * through adoptPlaylist and redraw the list. LOADED also saves the list and refreshes the seek
	 * bar, and EXPANDED hides the refresh progress even when no playlist came back. NOT_LOADED
	 * starts an expansion, and an ERROR carrying ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isServicePlaylist = false;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// list or still holds this screen's old list, in which case the service is also
				// given the new list below.
				isServicePlaylist = Audio305693.this.audioService == null ? false : Audio305693.this.audioService.getPlaylist() == null || Audio305693.this.audioService.getPlaylist().isSameAs(Audio305693.this.playlist);
				repeatMode = Audio305693.this.getSavedRepeatMode();
				shuffleMode = Audio305693.this.getSavedShuffleMode();
				loadedPlaylist = Audio305693_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio305693.this.playlist = loadedPlaylist;
					Audio305693.this.playlist.repeatMode = repeatMode;
					Audio305693.this.playlist.shuffleMode = shuffleMode;
					Audio305693.this.adoptPlaylist(Audio305693.this.playlist);
					Audio305693.this.refreshPlaylistAdapter();
					Audio305693.this.updateShuffleIcon(Audio305693.this.getSavedShuffleMode());
					Audio305693.this.updateRepeatIcon(Audio305693.this.getSavedRepeatMode());
					// A list loaded from file is written back at once.
					Audio305693.this.savePlaylistToFile();
					if (isServicePlaylist) {
						Audio305693.this.audioService.setPlaylist(Audio305693.this.playlist);
						Audio305693.this.audioService.startIndex = 0;
					}

					Audio305693.this.updateSeekBar();
					if (Audio305693.this.audioService != null && Audio305693.this.isCurrentPlaylistActive() && Audio305693.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio305693.this.startBlinking();
					}
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio305693.this.startPlaylistManagerExpand();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isServicePlaylist = Audio305693.this.audioService == null ? false : Audio305693.this.audioService.getPlaylist() == null || Audio305693.this.audioService.getPlaylist().isSameAs(Audio305693.this.playlist);
				repeatMode = Audio305693.this.getSavedRepeatMode();
				shuffleMode = Audio305693.this.getSavedShuffleMode();
				loadedPlaylist = Audio305693_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio305693.this.playlist = loadedPlaylist;
					Audio305693.this.playlist.repeatMode = repeatMode;
					Audio305693.this.playlist.shuffleMode = shuffleMode;
					Audio305693.this.adoptPlaylist(Audio305693.this.playlist);
					Audio305693.this.refreshPlaylistAdapter();
					Audio305693.this.updateShuffleIcon(Audio305693.this.getSavedShuffleMode());
					Audio305693.this.updateRepeatIcon(Audio305693.this.getSavedRepeatMode());
					if (isServicePlaylist) {
						Audio305693.this.audioService.setPlaylist(Audio305693.this.playlist);
						Audio305693.this.audioService.startIndex = 0;
					}
				}

				Audio305693.this.hideRefreshItem();
			} else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				if (errorName != null) {
					// valueOf requires the STATUS extra to be an exact constant name of
					// PlaylistStatus.
					PlaylistStatus code = PlaylistStatus.valueOf(errorName);
					switch (code) {
					case ERROR_EXPANDING:
						Audio305693.this.hideRefreshItem();
						break;
					default:
						break;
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
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR"
						.equals(action);
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored while the service plays a list other than this screen's, so
	 * another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio305693.this.isCurrentPlaylistActive()) {
				String stateName;
				AudioService.PlaybackState state;
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED"
						.equals(action)) {
					stateName = intent
							.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
							0);
					// The STATE extra must be an exact PlaybackState name. Preparing resets the
					// time to 0:00 and shows the pause button early, Playing refreshes the seek
					// bar and the progress timer, Paused shows play and starts blinking, and
					// Stopped resets the time and clears the title unless it already shows the
					// no_track text.
					state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Preparing:
						if (Audio305693.this.audioService != null) {
							Audio305693.this
									.setTrackTitleText(Audio305693.this
											.audioService.getNowPlayingText());
						}

						Audio305693.this.updatePlayPauseButtons(true);
						Audio305693.this.stopBlinking();
						if (Audio305693.this.seekBar != null) {
							Audio305693.this.seekBar.setProgress(0);
						}

						Audio305693.this.setCurrentTimeText("0:00");
						break;
					case Playing:
						Audio305693.this.updateSeekBar();
						Audio305693.this.updatePlayPauseButtons(true);
						Audio305693.this.stopBlinking();
						break;
					case Paused:
						Audio305693.this.updatePlayPauseButtons(false);
						Audio305693.this.startBlinking();
						break;
					case Stopped:
						if (Audio305693.this.seekBar == null) {
							Audio305693.this.seekBar = (SeekBar) Audio305693.this
									.findViewById(R.id.seekbar);
						}

						if (Audio305693.this.seekBar != null) {
							Audio305693.this.seekBar.setProgress(0);
						}

						Audio305693.this.setCurrentTimeText("0:00");
						Audio305693.this.updatePlayPauseButtons(false);
						Audio305693.this.stopBlinking();
						if (Audio305693.this.statusText != null
								&& !Audio305693.this.statusText
										.equals(Audio305693.this
												.getString(R.string.no_track))) {
							Audio305693.this.setTrackTitleText("");
						}
						break;
					default:
						break;
					}

					// Every state change redraws the rows, so the list reflects the new playing or
					// paused state.
					RecyclerView.Adapter adapter = Audio305693.this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (Audio305693.this.seekBar != null) {
						int position = intent
								.getIntExtra(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION",
										0);
						Audio305693.this.seekBar.setProgress(position);
						Audio305693.this.setCurrentTimeText(TimeFormatter
								.format(position));
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track string. While stopped, a non-empty text is
					// blanked unless the title currently shows no_track, so a stopped player does
					// not display an old track name.
					if (text == null || text.length() == 0) {
						text = Audio305693.this.getString(R.string.no_track);
					} else if (Audio305693.this.audioService != null
							&& Audio305693.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio305693.this.statusText != null
							&& !Audio305693.this.statusText
									.equals(Audio305693.this
											.getString(R.string.no_track))) {
						text = "";
					}

					Audio305693.this.setTrackTitleText(text);
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED"
						.equals(action)) {
					;
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR"
						.equals(action)) {
					String errorMsg = intent
							.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						Audio305693.this.setTrackTitleText(errorMsg);
					}
				}
			}

		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the service's
	 * playback, and returns whether any record changed so onPostExecute can redraw the list. The
	 * activity field must be set before execute, because doInBackground uses it without a null
	 * check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio305693 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			if (this.activity.playlist != null
					&& this.activity.cacheService != null) {
				boolean haveChange = false;
				boolean resetMissingSingles = CachePreferences.isCacheEnabled();
				boolean resetQueued = CachePreferences.isAutoDownloadEnabled();
				AudioItem currentCachedItem;
				AudioItem currentActiveItem;
				if (this.activity.audioService != null) {
					// Without a match, the active item is AudioItem.empty(), so no row counts as
					// active and every row's stale playing marker is reset.
					boolean isCurrent = this.activity.playlist
							.isSameAs(this.activity.audioService
									.getPlaylist());
					currentActiveItem = isCurrent ? this.activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						currentCachedItem = this.activity.playlist.getItem(i);
						if (currentCachedItem != null) {
							String url = currentCachedItem.uri;
							boolean isActive = currentCachedItem
									.isSameAs(currentActiveItem);
							if (this.activity.cacheService
									.containsItem(url)) {
								CacheItem ci = this.activity.cacheService
										.getCacheItem(url);
								// The complete flag is cleared unless caching is enabled and the
								// file exists. For example, with caching on and the file deleted,
								// the item is marked incomplete, and with caching off every
								// complete item is.
								if (ci.complete
										&& !(resetMissingSingles && this.activity
												.isCachedFileAvailable(url))) {
									this.activity.cacheService
											.setItemComplete(url, false);
									haveChange = true;
								}

								CacheItem.CacheState state = ci.state;
								// With auto-download on, queued items are requested again;
								// otherwise a PLAYING or STREAMING marker left on a row that is
								// not the active one is set to STOPPED.
								if (resetQueued
										&& state == CacheItem.CacheState.QUEUED) {
									if (currentCachedItem.isCacheable()
											&& !currentCachedItem.type
													.isLiveStream()) {
										this.activity.cacheService
												.downloadItem(
														currentCachedItem.uri,
														false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isActive)) {
									this.activity.cacheService
											.setItemStatus(
													url,
													CacheItem.CacheState.STOPPED);
									haveChange = true;
								}
							}

							// The active row's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (isCurrent && isActive) {
								if (this.activity.audioService
										.isPlaying()) {
									if (this.activity.audioService
											.isStreaming()) {
										this.activity.cacheService
												.setItemStatus(
														url,
														CacheItem.CacheState.STREAMING);
										haveChange = true;
									} else {
										this.activity.cacheService
												.setItemStatus(
														url,
														CacheItem.CacheState.PLAYING);
										haveChange = true;
									}
								} else if (this.activity.audioService
										.isPaused()) {
									this.activity.cacheService
											.setItemStatus(
													url,
													CacheItem.CacheState.PAUSED);
									haveChange = true;
								}
							}
						}
					}

				} else {
					// Without a service, only the complete flags are checked.
					int count = this.activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						currentCachedItem = this.activity.playlist.getItem(i);
						if (currentCachedItem != null) {
							String url = currentCachedItem.uri;
							if (this.activity.cacheService
									.containsItem(url)
									&& this.activity.cacheService
											.getCacheItem(url).complete
									&& !(resetMissingSingles && this.activity
											.isCachedFileAvailable(url))) {
								this.activity.cacheService
										.setItemComplete(url, false);
								haveChange = true;
							}
						}
					}
				}

				Boolean result = Boolean.valueOf(haveChange);
				return result;
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService service = this.activity.cacheService;
				}
				return new Boolean(false);
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws only when the task was not cancelled, a record changed and the list still
			// exists.
			if (!this.isCancelled()
					&& changed.booleanValue()
					&& this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
	/**
	 * These three keys go to the activity's own getPreferences file; the repeat and shuffle keys
	 * go to the shared PREFS_NAME file.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

}
