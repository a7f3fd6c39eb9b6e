/*
 * Runs one audio playlist screen: a RecyclerView of tracks, play/pause/previous/next buttons,
 * shuffle and repeat indicators, a seek bar, and a per-row context menu for ringtones, sharing,
 * caching and track info. Playback lives in AudioService and caching in AudioCacheService, both
 * bound in onStart and unbound in onStop. The inner receivers, registered over the same span, take
 * broadcasts from the audio service and from Audio305454_PlaylistManager. The playlist is built
 * straight from resource arrays or, when expandable, loaded or expanded by the manager service,
 * which hands it back through its static current-playlist slot. Shuffle and repeat modes persist
 * in shared preferences and are reapplied whenever a playlist arrives.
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
import android.graphics.Color;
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
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.RepeatMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements three listener interfaces. onClick receives the control buttons, and PlaylistAdapter
 * calls onItemClick and onCreateTrackContextMenu; all three lead into playTrack, the service
 * intents or the permission flows below.
 */
public class Audio305454 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled;
    static {
    	enabled = true;
    }
    /**
     * One instance is shared by every Audio305454; isParentReachable asks it whether the parent
     * screen can be reached, passing "material" as given.
     */
    private static ParentChecker parentNavigation = new ParentChecker();
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
         public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts. It is registered in onStart with a
     * filter for the five actions tested below and unregistered in onStop, so nothing here runs
     * while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is dropped unless the service holds a playlist that isSameAs this
			// screen's one, so playback started from another playlist screen never moves this seek
			// bar or title.
			if (Audio305454.this.isPlayingThisPlaylist()) {
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException for a name that is no
					// PlaybackState constant, and NullPointerException when the STATE extra is
					// absent.
					PlaybackState state = PlaybackState.valueOf(stateText);
					switch (state) {
						// Preparing means a new track is loading: the title is refreshed from the
						// service, the pause button is shown, any paused-state blinking stops, and
						// the seek bar and clock restart at zero.
						case Preparing: 
							if (Audio305454.this.audioService != null) {
					            Audio305454.this.setTrackTitle(Audio305454.this.audioService.getNowPlayingText());
				            }
				            Audio305454.this.updatePlayPause(true);

				            // The blinker may have left the clock INVISIBLE mid-cycle, so stopping
				            // it is not enough; the view is forced visible again.
				            if (Audio305454.this.blinker != null && Audio305454.this.timeCurrent != null) {
				            	Audio305454.this.blinker.stop();
				            	Audio305454.this.timeCurrent.setVisibility(View.VISIBLE);
				            }
				            if (Audio305454.this.seekBar != null) {
								Audio305454.this.seekBar.setProgress(0);
							}
							Audio305454.this.setCurrentTime("0:00");
							break;
						case Stopped:
							// onStop clears seekBar, so it is looked up again here before being
							// reset.
							if (Audio305454.this.seekBar == null) {
								Audio305454.this.seekBar = (SeekBar)Audio305454.this.findViewById(R.id.seekbar);
							}
				            if (Audio305454.this.seekBar != null) {
								Audio305454.this.seekBar.setProgress(0);
							}
				            Audio305454.this.setCurrentTime("0:00");
				            
				            Audio305454.this.updatePlayPause(false);

				            if (Audio305454.this.blinker != null && Audio305454.this.timeCurrent != null) {
				            	Audio305454.this.blinker.stop();
				            	Audio305454.this.timeCurrent.setVisibility(View.VISIBLE);
				            }
				            
				            // A stopped player keeps the no_track placeholder but blanks any real
				            // track title; statusText holds whatever setTrackTitle last wrote.
				            if (Audio305454.this.statusText != null && !Audio305454.this.statusText.equals(Audio305454.this.getString(R.string.no_track))) {
				            	Audio305454.this.setTrackTitle("");
				            }
							break;
						// updatePlayerUi sets the seek bar range and position and, because the
						// service now reports playing, starts the once-a-second progressUpdater.
						case Playing:
				            Audio305454.this.updatePlayerUi();
				            Audio305454.this.updatePlayPause(true);
				            if (Audio305454.this.blinker != null && Audio305454.this.timeCurrent != null) {
				            	Audio305454.this.blinker.stop();
				            	Audio305454.this.timeCurrent.setVisibility(View.VISIBLE);
				            }
							break;
						// While paused the current-time label blinks; Playing, Preparing and
						// Stopped all stop the blinking.
						case Paused:
				            Audio305454.this.updatePlayPause(false);
				            if (Audio305454.this.blinker != null) {
				            	Audio305454.this.blinker.start();
				            }
							break;
						default:
							break;
					}
		            // Rows are redrawn on every state change so per-track indicators in the
		            // adapter follow the service. recyclerView is assigned in onCreate and is used
		            // here without a null check.
		            RecyclerView.Adapter adapter = Audio305454.this.recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio305454.this.seekBar != null) {
						// The position is in the same units as the seek bar range, which
						// updatePlayerUi sets from getDuration; a missing extra reads as 0.
						int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
						Audio305454.this.seekBar.setProgress(position);
						Audio305454.this.setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
					// An empty or missing text falls back to no_track. Otherwise, while the
					// service is stopped, a title is accepted only when the label currently shows
					// no_track: a stopped service announcing "Track 3" while the label shows
					// "Track 2" leaves the label blank instead.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio305454.this.getString(R.string.no_track);
					} else {
						if (Audio305454.this.audioService != null && Audio305454.this.audioService.getState() == PlaybackState.Stopped) {
					         if (Audio305454.this.statusText != null && !Audio305454.this.statusText.equals(Audio305454.this.getString(R.string.no_track))) {
					        	nowPlayingText = "";
					         }
		        		}
					}
		            Audio305454.this.setTrackTitle(nowPlayingText);
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
		        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
					// The error text replaces the track title; a broadcast without the
					// ERROR_MESSAGE extra leaves the title as it was.
					String errorText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
					if (errorText != null) {
			            Audio305454.this.setTrackTitle(errorText);
					}
				}
			}
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
         public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
			}
        }
    }

    /**
     * Receives the answers to the requests this screen sends to Audio305454_PlaylistManager: LOAD
     * from onCreate, EXPAND from expandPlaylist and SAVE from requestSavePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
         public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced below, so it compares the service with
				// the old playlist: the new one is handed over only when the service had none or
				// was holding this screen's previous list.
				boolean updateServicePlaylist = Audio305454.this.audioService != null && (Audio305454.this.audioService.getPlaylist() == null || Audio305454.this.audioService.getPlaylist().isSameAs(Audio305454.this.playlist));
				// The saved modes override whatever the loaded playlist carried, so a stored file
				// cannot undo the user's last shuffle or repeat choice.
				RepeatMode repeatMode = Audio305454.this.loadRepeatMode();
				ShuffleMode shuffleMode = Audio305454.this.loadShuffleMode();
				// The manager publishes its result through this static slot rather than in the
				// intent; null means there is nothing to show and the broadcast has no further
				// effect.
				Playlist p = Audio305454_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					Audio305454.this.playlist = p;
					Audio305454.this.playlist.repeatMode = repeatMode;
					Audio305454.this.playlist.shuffleMode = shuffleMode;
					// By now this.playlist already points at the new list, so inside
					// syncServicePlaylist the match test compares the service's list with the
					// newly loaded one.
					Audio305454.this.syncServicePlaylist(Audio305454.this.playlist);
					Audio305454.this.updateList();
		            Audio305454.this.updateShuffleButton(Audio305454.this.loadShuffleMode());
		            Audio305454.this.updateRepeatButton(Audio305454.this.loadRepeatMode());
					// Writes the loaded list back to Audio305454_playlist.json through the
					// manager; requestSavePlaylist also puts it back into the static slot.
					Audio305454.this.requestSavePlaylist();
					if (updateServicePlaylist) {
						Audio305454.this.audioService.setPlaylist(Audio305454.this.playlist);
						// startIndex is reset to 0 after every setPlaylist call in this class.
						Audio305454.this.audioService.startIndex = 0;
					}
					Audio305454.this.updatePlayerUi();
					// The service's list may have just been replaced, so the paused-state blink is
					// restarted if the service is still paused on this playlist.
					if (Audio305454.this.audioService != null && Audio305454.this.isPlayingThisPlaylist() && Audio305454.this.audioService.getState() == PlaybackState.Paused) {
		            	if (Audio305454.this.blinker != null) {
		            		Audio305454.this.blinker.start();
		            	}
					}
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager could not supply a saved playlist, so the list is rebuilt from its
				// sources through an EXPAND request.
				expandPlaylist();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED except that no save is requested, since
				// expandPlaylist already asks the manager to save after expanding, and the refresh
				// spinner is hidden even when no playlist came back.
				boolean updateServicePlaylist = Audio305454.this.audioService != null && (Audio305454.this.audioService.getPlaylist() == null || Audio305454.this.audioService.getPlaylist().isSameAs(Audio305454.this.playlist));
				RepeatMode repeatMode = Audio305454.this.loadRepeatMode();
				ShuffleMode shuffleMode = Audio305454.this.loadShuffleMode();
				Playlist p = Audio305454_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					Audio305454.this.playlist = p;
					Audio305454.this.playlist.repeatMode = repeatMode;
					Audio305454.this.playlist.shuffleMode = shuffleMode;
					Audio305454.this.syncServicePlaylist(Audio305454.this.playlist);
					Audio305454.this.updateList();
		            Audio305454.this.updateShuffleButton(Audio305454.this.loadShuffleMode());
		            Audio305454.this.updateRepeatButton(Audio305454.this.loadRepeatMode());
					if (updateServicePlaylist) {
						Audio305454.this.audioService.setPlaylist(Audio305454.this.playlist);
						Audio305454.this.audioService.startIndex = 0;
					}
				}
				Audio305454.this.hideRefreshItem();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING gets a reaction: the refresh spinner started by
				// expandPlaylist is stopped. valueOf throws for a status name that is not a
				// PlaylistStatus constant.
				String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
				    		Audio305454.this.hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
        }
    }
    

    /**
     * Ids for the showDialog mechanism: DIALOG_WAITING_FOR_INFO is shown first while metadata is
     * fetched, and DIALOG_TRACK_INFO replaces it once showTrackInfo has the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_INFO = 3;

	/**
	 * Set from the toolbar palette swatch in onToolbarSwatchReady and used as the background of
	 * the music controls.
	 */
	private int toolbarColor;
    /**
     * Mirror of the track title text: setTrackTitle writes it, the receivers compare it with
     * no_track, and it is carried across recreation through the instance-state bundle.
     */
    String statusText;
    

	/**
	 * Builds share text for one item. With a title it is the title, then artist, album and year in
	 * parentheses separated by commas, then the URI when hasUrl is true: title "T", artist "A",
	 * year "Y" and no album give "T (A, Y)". Without a title only the URI is used. The result is
	 * always wrapped in the listening_to format, even the empty text of a null item.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String itemPath = item.uri;
				if (itemPath != null && itemPath.length() > 0) {
					nowPlayingText = item.uri;
				}
			} else {
				nowPlayingText = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.hasUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Storage-permission step of the system-sound flow. type is 1 ringtone, 2 notification or 3
	 * alarm and also serves as the permission request code; type and position are kept in fields
	 * because the dialog and onRequestPermissionsResult answer later.
	 */
	private void requestStoragePermission(int type, int position) {
		requestCode = type;
		itemPosition = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				// Show an explanation to the user; after the user sees the explanation,
				// try again to request the permission.

				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
					        // OK asks the system using the stored code; Cancel and any other
					        // button forget the pending request.
					        switch (which){
					            case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio305454.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											requestCode);
					                break;
					            case DialogInterface.BUTTON_NEGATIVE:
					            default:
									requestCode = -1;
									itemPosition = -1;
					                break;
					        }
						}
					}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							requestCode = -1;
							itemPosition = -1;
						}
					}
				);
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						type);
			}
		} else {
			// Permission is already held, so the sound is set at once and the pending fields are
			// cleared; an unknown type does nothing.
			switch (type) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			requestCode = -1;
			itemPosition = -1;
		}
	}

	private boolean retainingInstance;
	/**
	 * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied by
	 * onPrepareDialog; showTrackInfo resets it to 0 for fresh results.
	 */
	int trackInfoScrollY;
	/**
	 * True only when onCreate ran without saved state. The first of updateList or
	 * onServiceConnected to see both a playlist and a service consumes it, so auto-play happens at
	 * most once per fresh launch.
	 */
	private boolean pendingAutoPlay;
    /**
     * True while the track info dialog is open; its OK button or cancelling clears it.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track info dialog. They are fields so onPrepareDialog can refill the view
     * and so they survive recreation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose metadata came back empty. isNewUrl compares against it, so
     * asking again for the same stream shows empty info at once instead of fetching again.
     */
    volatile String lastBadUrl;
    /**
     * Item whose info is being fetched. A non-null value at save time marks a fetch in progress,
     * which onCreate uses to drop the one-day playlist age limit.
     */
    AudioItem trackInfoItem;
    /**
     * startProgressWhenReady remembers a spinner request made before the options menu created
     * refreshItem; needRefresh decides whether the menu keeps its refresh entry.
     */
    private boolean startProgressWhenReady, needRefresh;
	/**
	 * Result of Playlist.isExpandable for the track arrays; it selects the manager path in
	 * onCreate and gates the save in onStop and the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * The menu's refresh entry, whose expanded action view serves as the loading indicator; null
	 * before the menu exists or once the entry was removed.
	 */
	private MenuItem refreshItem;
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    /**
     * White stands for unset here: onCreate replaces it with ColorResolver's value.
     */
    int defaultColor = Color.WHITE;
    /**
     * Pending system-sound type (1 to 3) and playlist position; -1 in both means nothing is
     * pending. Several methods take a parameter named requestCode, so they reach these through
     * this.
     */
    private int requestCode = -1;
    private int itemPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyThemeColors recomputes both, and the shuffle
     * and repeat indicators switch between them by mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Feature switches, all on here; each gates one context menu entry and its handler.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; the track info code
     * uses it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    
    private int displayRotation = -1;
	/**
	 * The running metadata task, if any; cancelled when the waiting dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
    /**
     * View references are looked up lazily with findViewById. onStop clears seekBar and
     * trackTitle, and a null trackTitle also tells updatePlayerUi to refill the title from the
     * service.
     */
    private SeekBar seekBar;
	private TextView timeTotal;
	private TextView timeCurrent;
	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;

	/**
	 * Runs when a bindService call from onStart or playTrack completes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder; the service object is taken from its
			// serviceReference.
			Audio305454.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			Audio305454.this.audioBound = true;
			Audio305454.this.updatePlayerUi();
			if (Audio305454.this.audioService.getState() == PlaybackState.Paused) {
				if (Audio305454.this.blinker != null) {
					Audio305454.this.blinker.start();
				}
			}
			// Reconciles the two playlists. If the service already holds a non-empty list that
			// isSameAs this one, the service's instance is adopted so both sides share one current
			// index; if the service has no list or an empty one, this one is handed over with
			// auto-play off. A different non-empty list is left in place.
			if (Audio305454.this.playlist != null && Audio305454.this.audioService != null) {
				Playlist servicePlaylist = Audio305454.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio305454.this.playlist.isSameAs(servicePlaylist)) {
						Audio305454.this.playlist = servicePlaylist;
						Audio305454.this.audioService.startIndex = 0;
						Audio305454.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio305454.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio305454.this.audioService.setPlaylist(Audio305454.this.playlist);
					Audio305454.this.audioService.startIndex = 0;
					Audio305454.this.audioService.setAutoPlay(false);
				}
				// Auto-play on a fresh launch waits for the service, and runs here once the
				// binding is made.
				// As in updateList, a service playing or paused on this same playlist is left alone.
				if (Audio305454.this.pendingAutoPlay) {
					if (Audio305454.this.audioService.isStopped() || !Audio305454.this.playlist.isSameAs(Audio305454.this.audioService.getPlaylist())) {
						Audio305454.this.playTrack(0);
					}
					Audio305454.this.pendingAutoPlay = false;
				}
			}
			// The indicators come from the saved preferences, not from either playlist.
			Audio305454.this.updateShuffleButton(Audio305454.this.loadShuffleMode());
			Audio305454.this.updateRepeatButton(Audio305454.this.loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			Audio305454.this.audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Audio305454.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			Audio305454.this.cacheBound = true;
			Audio305454.this.audioCacheService.switchCache("Audio305454_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Every cache reference is dropped so later code falls back to starting
			// AudioCacheService with intents.
			Audio305454.this.cacheBound = false;
			Audio305454.this.audioCacheService = null;
			Audio305454.this.cacheLoader = null;
		}
	};

	/**
	 * This screen's playlist. onCreate may build it directly, onServiceConnected may swap in the
	 * service's instance, and PlaylistManagerReceiver replaces it with the manager's result; null
	 * until one of these happens.
	 */
	private Playlist playlist;
	/**
	 * Set as soon as bindService is called in onStart, before the connection completes, so a
	 * second onStart does not bind again.
	 */
	private boolean cacheBound;
	private CacheLoader cacheLoader;
	private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStateUpdateTask cacheStateTask;
	
	private AudioService audioService;
	private boolean audioBound = false;
	/**
	 * True from a bindService call until onStop, which unbinds when either flag is set, so a bind
	 * still in progress is released too.
	 */
	private boolean audioBinding = false;
	/**
	 * Each tick flips the current-time label; the receiver starts it when the service pauses and
	 * stops it on playing, preparing or stopping.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Audio305454.this.timeCurrent != null) {
				if (Audio305454.this.blinkVisible) {
					Audio305454.this.timeCurrent.setVisibility(View.VISIBLE);
				} else {
					Audio305454.this.timeCurrent.setVisibility(View.INVISIBLE);
				}
				Audio305454.this.blinkVisible = !Audio305454.this.blinkVisible;
			}
		}
	});
	/**
	 * Refreshes the seek bar and clock from the service and posts itself through the seek bar
	 * again after 1000 ms while the service reports playing; once playback stops it is not
	 * rescheduled. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio305454.this.audioService != null) {
				if (Audio305454.this.seekBar != null) {
					final int position = Audio305454.this.audioService.getPosition();
					if (position != -1) {
						Audio305454.this.seekBar.setProgress(position);
						Audio305454.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio305454.this.seekBar.setProgress(position);
						Audio305454.this.setCurrentTime("0:00");
					}
                    if (Audio305454.this.audioService.isPlaying()) {
						Audio305454.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
				}
			}
		}
	};
	
	
	/**
	 * The saved PLAYLIST_MODE preference, defaulting to SEQUENTIAL, decides the mode; the
	 * playlist, the service and finally SEQUENTIAL are consulted only when no preferences object
	 * comes back. valueOf throws if the stored text is not a ShuffleMode name.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences sp = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
        	shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (Audio305454.this.playlist != null) {
        		shuffleMode = Audio305454.this.playlist.shuffleMode;
        	} else if (Audio305454.this.audioService != null) {
        		shuffleMode = Audio305454.this.audioService.getShuffleMode();
        	} else {
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
		return shuffleMode;
	}

	/**
	 * Same scheme as loadShuffleMode for the REPEAT_MODE preference, defaulting to OFF.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences sp = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
        	repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (Audio305454.this.playlist != null) {
        		repeatMode = Audio305454.this.playlist.repeatMode;
        	} else if (Audio305454.this.audioService != null) {
        		repeatMode = Audio305454.this.audioService.getRepeatMode();
        	} else {
        		repeatMode = Playlist.RepeatMode.OFF;
        	}
        }
		return repeatMode;
	}

	/**
	 * Remembers the list scroll position in this activity's own preferences: the first fully
	 * visible row, or 0 when no row is fully visible, which updateList scrolls back to later. The
	 * playlist's state and current index are stored beside it, and commit writes synchronously.
	 */
	private void saveListPosition() {
	    if (Audio305454.this.layoutManager != null) {
	    	int i = Audio305454.this.layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (i == -1) {
	    		i = 0;
	    	}
		    SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		    if (prefs != null) {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null) {
			        editor.putInt("listIndex", i);
		            if (Audio305454.this.playlist != null) {
		    	        editor.putString("playerState", Audio305454.this.playlist.playbackState.name());
		    	        editor.putInt("currentTrack", Audio305454.this.playlist.getCurrentIndex());
		            }
			        editor.commit();
		    	}
		    }
	    }
	}
	
	/**
	 * True when the service exists and holds a playlist that isSameAs this screen's one, whether
	 * or not it is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()));
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both a service and a list are required; when the service has no playlist the new list is
		// handed over without any index or state copied.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service list that does not match the current one is left alone unless it
				// isSameAs the new list; in that case the method returns without handing anything
				// over.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
                	// The service's own index is trusted only while the item at it is the
                	// service's current item; otherwise that item is searched in the new list by
                	// identity and then by URI. An index that is invalid in the new list leaves
                	// its selection unchanged.
                	int index = servicePlaylist.getCurrentIndex();
                	if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
			            AudioItem item = this.audioService.getCurrentItem();
			            if (item != null) {
			            	index = newPlaylist.indexOf(item);
			            	if (index == -1) {
			            		index = newPlaylist.indexOfUri(item.uri);
			            	}
			            } else {
			            	index = -1;
			            }
                	}
                	if (newPlaylist.isValidIndex(index)) {
	            		newPlaylist.setCurrentIndex(index);
                	}
	            }
		        // The new list takes the service's playback state so its rows can show it right
		        // away.
		        newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}


	private void updateShuffleButton(ShuffleMode shuffle) {
		// SHUFFLE only changes the tint and keeps whatever drawable the button has; the other
		// modes reset the drawable as well.
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
	        switch (shuffle) {
	        	case SEQUENTIAL:
		        	shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		        	shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        	case SHUFFLE:
	    	        shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        	default:
		        	shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		        	shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        }
		}
	}
	
	
	/**
	 * From Android 6.0 (API 23) changing system sounds needs the WRITE_SETTINGS grant reported by
	 * Settings.System.canWrite; older releases need no such grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, saves it and optionally
	 * shows a toast. Menu selections pass null text and stay silent; the indicator button passes a
	 * message.
	 */
	private void setShuffleMode(ShuffleMode shuffle, String toastText) {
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
				// The service's list is shuffled only when this playlist is null or hasSameOrder
				// reports an order different from this playlist's.
				if (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
        }
        updateShuffleButton(shuffle);

   		SharedPreferences sp = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
   		if (sp != null) {
   			SharedPreferences.Editor editor = sp.edit();
   			if (editor != null) {
   				editor.putString("PLAYLIST_MODE", shuffle.name());
   				editor.commit();
   			}
   		}
   		
        if (toastText != null && toastText.length() > 0) {
        	showToast(toastText);
        }
	}

	private void updateRepeatButton(RepeatMode repeat) {
		// OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one
		// icon and ALL_TRACKS the plain icon, both in the active tint.
		ImageView modeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (modeIndicator != null) {
	        switch (repeat) {
	        	case OFF:
		        	modeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        	modeIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        	case ONE_TRACK:
		        	modeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	        		modeIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        	case ALL_TRACKS:
		        	modeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        	modeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	        		modeIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        	default:
		        	modeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        	modeIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        }
		}
	}
	
	/**
	 * The service receives the mode through its setter, this playlist through its field, and the
	 * preference keeps it for loadRepeatMode; a null or empty toastText shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeat, String toastText) {
        if (this.audioService != null) {
        	this.audioService.setRepeatMode(repeat);
        }
		if (this.playlist != null) {
			this.playlist.repeatMode = repeat;
		}
        updateRepeatButton(repeat);

   		SharedPreferences sp = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
   		if (sp != null) {
   			SharedPreferences.Editor editor = sp.edit();
   			if (editor != null) {
   				editor.putString("REPEAT_MODE", repeat.name());
   				editor.commit();
   			}
   		}
   		
        if (toastText != null && toastText.length() > 0) {
        	showToast(toastText);
        }
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; back or a
	 * tap outside reaches onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClick)
		.setNegativeButton(android.R.string.cancel, onClick)
		.setOnCancelListener(onCancel)
		.create().show();
	}
	
	
	private void updatePlayPause(boolean active) {
		// Pause is shown only when the caller reports activity and the service holds this
		// playlist; a service playing another screen's list, for example, leaves the play button
		// visible here.
		boolean playing = active && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null, so a live stream without a URI is never fetched; otherwise true unless it
	 * equals lastBadUrl.
	 */
	private boolean isNewUrl(String html) {
		return html != null && !html.equals(this.lastBadUrl);
	}

	/**
	 * Second permission path for system sounds: the user is sent to this app's entry in the
	 * write-settings screen with request code 50, and onActivityResult continues with
	 * requestStoragePermission using the stored code and position.
	 */
	private void requestWriteSettings(int code, int position) {
		requestCode = code;
		itemPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
				        Audio305454.this.startActivityForResult(intent, 50);
		                break;
		
		            case DialogInterface.BUTTON_NEGATIVE:
		            default:
						requestCode = -1;
						itemPosition = -1;
		            break;
		        }
			}
		}, 
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				requestCode = -1;
				itemPosition = -1;
			}
		}
		);
	}

	/**
	 * Null or empty messages are ignored.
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
	 * A non-white color becomes the active tint. White means none was given: the toolbar theme's
	 * primary color is used when the theme attribute resolves to non-zero, otherwise the previous
	 * active tint stays. The inactive tint is the theme's secondary color, or the active tint when
	 * there is no toolbar theme.
	 */
	private void applyThemeColors(int toolbarPrimaryColor) {
        if (toolbarPrimaryColor != Color.WHITE) {
    		this.activeColor = toolbarPrimaryColor;
        } else {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
        }
        this.inactiveColor = this.activeColor;
		
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
		}

        // Playback buttons, title and both time labels take the active tint; the shuffle and
        // repeat indicators are set to the inactive one.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
        	iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
        	iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
        	tv.setTextColor(this.activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
        	tv.setTextColor(this.activeColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
        	iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
        	iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
        	iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
        	iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
        	tv.setTextColor(this.activeColor);
        }
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is no live stream, and for ringtones that the device has a phone radio; each
	 * failure shows a long toast. The work itself is done by SetRingtoneService, which receives
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
			            Toast.makeText(this,
			            	getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
			            	Toast.LENGTH_LONG)
			            	.show();
					} else if (this.hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
			            Toast.makeText(this,
			            	R.string.unable_to_set_ringtone_on_wifi,
			            	Toast.LENGTH_LONG)
			            	.show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
		            Toast.makeText(this,
		            	R.string.error_could_not_get_selected_item,
		            	Toast.LENGTH_LONG)
		            	.show();
				}
			} else {
	            Toast.makeText(this,
	            	R.string.error_no_playlist,
	            	Toast.LENGTH_LONG)
	            	.show();
			}
		} else {
            Toast.makeText(this,
            	getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
            	Toast.LENGTH_LONG)
            	.show();
		}
	}

	private void setTotalTime(String s) {
		if (this.timeTotal == null) {
			this.timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (this.timeTotal != null) {
	        this.timeTotal.setText(s);
		}
	}

	/**
	 * Selects index in this playlist and starts it through the service. Nothing plays without an
	 * adapter item at that index or without a service reference; the service receives this list
	 * again with auto-play off, then a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int index) {
        if (this.playlist != null) {
        	this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
		// The item is read from the adapter, which shows the same playlist; recyclerView must
		// already be set.
		RecyclerView.Adapter adapter = Audio305454.this.recyclerView.getAdapter();
        if (adapter != null) {
			item = ((PlaylistAdapter)adapter).getItem(index);
	    }
        if (item != null && this.audioService != null) {
        	this.audioService.setPlaylist(this.playlist);
        	this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
        	Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
			startService(startIntent);
            // Clearing the cached title view makes the next updatePlayerUi refill the title from
            // the service.
            this.trackTitle = null;
            // Binding reuses the same intent; audioBinding marks the pending bind so onStart does
            // not bind again and onStop releases it. When already bound the controls are refreshed
            // at once.
            if (!this.audioBound) {
    			this.audioBinding = true;
            	bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
		        updatePlayerUi();
            }
        }
    }

	private void setCurrentTime(String s) {
		if (this.timeCurrent == null) {
			this.timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (this.timeCurrent != null) {
	        this.timeCurrent.setText(s);
		}
	}
    
    private static String getEventName() {
    	return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Takes RingtoneManager constants: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
		String str = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: str = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: str = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: str = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return str;
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(String s) {
        this.statusText = s;
		if (this.trackTitle == null) {
			this.trackTitle = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitle != null) {
	        this.trackTitle.setText(s);
		}
	}
    
    /**
     * Rebuilds the playlist from its sources through Audio305454_PlaylistManager. A playlist with
     * this screen's id, saved modes and owner class, built without adding tracks, goes into the
     * manager's static slot first; the EXPAND intent then passes the four track resource arrays
     * and asks for the result to be saved to Audio305454_playlist.json. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
    	Intent i = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305454_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio305454/playlist_788346_504518_305454";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode= this.loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist p = expander.build();
        Audio305454_PlaylistManager.setCurrentPlaylist(p);
        
		i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305454_track_files);
		i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305454_track_titles);
		i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305454_track_descriptions);
		i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305454_track_types);
		i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305454_playlist.json");
		i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);

		// The spinner runs until PlaylistManagerReceiver or onStop hides it.
		this.showRefreshItem();
    }

    /**
     * Shows this.playlist: the adapter is created on the first call and given the new list
     * afterwards, and the list scrolls to the row saved by saveListPosition, or row 0 when none
     * was saved.
     */
    private void updateList() {
	    if (this.recyclerView != null) {
	    	// Set up the list
	        if (this.recyclerView.getAdapter() == null) {
	            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305454));
	        } else {
	        	RecyclerView.Adapter adapter = Audio305454.this.recyclerView.getAdapter();
	        	if (adapter != null) {
	        		((PlaylistAdapter)adapter).setPlaylist(this.playlist);
	        	}
	        }
	        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
	        if (prefs != null) {
	        	int i = prefs.getInt("listIndex", 0);
			    if (this.layoutManager != null) {
			    	this.layoutManager.scrollToPosition(i);
			    }
			}
	        
	        // Fresh-launch auto-play starts track 0 when the service is stopped, or paused on a
	        // different playlist; a service playing anything, or paused on this list, is left
	        // alone. The flag is cleared only once both playlist and service exist, so a call made
	        // before binding leaves it for onServiceConnected.
	        if (this.pendingAutoPlay) {
		        if (this.playlist != null && this.audioService != null) {
			        boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
			        if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
			        	this.playTrack(0);
			        }
			        this.pendingAutoPlay = false;
		        }
	        }
	    }
    }

    /**
     * A missing TelephonyManager is treated as having telephony; otherwise PHONE_TYPE_NONE, as on
     * devices without a phone radio, means none. Used to hide and refuse the ringtone option.
     */
    private boolean hasTelephony() {
    	boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            hasTelephony = true;
        } else {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }
    
	/**
	 * Expanding the refresh item's action view serves as the progress indicator. Before
	 * onCreateOptionsMenu has run there is no item, so the request is remembered and replayed
	 * there.
	 */
	private void showRefreshItem() {
    	if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
    	} else {
    		this.startProgressWhenReady = true;
    	}
	}
	
	/**
	 * Also drops any remembered request, so a later menu creation does not start the spinner.
	 */
	void hideRefreshItem() {
    	if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    	}
        this.startProgressWhenReady = false;
	}


	/**
	 * Re-reads everything from the service. The seek bar is enabled only while the service holds
	 * this playlist; otherwise it is disabled and its progress left as it was.
	 */
	private void updatePlayerUi() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
    	    	this.seekBar.setEnabled(true);
            	// With a track loaded, the bar's maximum is the service duration and the clock
            	// shows position and duration, each -1 shown as "0:00"; the progress updater is
            	// started only while the service reports playing.
            	if (this.audioService.hasTrack()) {
                	this.seekBar.setMax(this.audioService.getDuration());
        		    if (this.trackTitle == null) {
            	        setTrackTitle(this.audioService.getNowPlayingText());
        		    }
		            final int position = this.audioService.getPosition();
					if (position != -1) {
			            this.seekBar.setProgress(position);
			            setCurrentTime(TimeFormatter.format(position));
					} else {
			            this.seekBar.setProgress(0);
			            setCurrentTime("0:00");
					}
					final int duration = this.audioService.getDuration();
					if (duration != -1) {
				        setTotalTime(TimeFormatter.format(duration));
					} else {
				        setTotalTime("0:00");
					}
	                if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000);
	                }
            	} else {
		            this.seekBar.setProgress(0);
                }
	            // A fresh listener is installed on each call. Only user drags act: the service
	            // seeks only if it still holds this playlist, and the clock follows the thumb
	            // either way.
	            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			        @Override
			        public void onStartTrackingTouch(SeekBar seekBar) {
					}
	
			        @Override
			        public void onStopTrackingTouch(SeekBar seekBar) {
					}
	
			        @Override
			        public void onProgressChanged(SeekBar seekBar, int val, boolean byUser) {
	            		if (byUser && Audio305454.this.audioService != null) {
	            			if (Audio305454.this.isPlayingThisPlaylist()) {
	            				Audio305454.this.audioService.seekTo(val);
	            			}
				        	setCurrentTime(TimeFormatter.format(val));
	            		}
				    }
			    });
				updatePlayPause(this.audioService.isPlaying());
        	} else {
    	    	this.seekBar.setEnabled(false);
        	}
        }
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent is sent, because the
	 * intent carries only the file name.
	 */
	private void requestSavePlaylist() {
		Intent saveIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.action.SAVE", null, Audio305454.this, Audio305454_PlaylistManager.class);
		saveIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305454_playlist.json");
		Audio305454_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}
	
	/**
	 * Item ids carry the row position and group ids select the action in onContextItemSelected: 6
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid positions add nothing; track
	 * info needs a non-null item and the ringtone entry a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			
			if (item != null) {
	        	menu.setHeaderTitle(item.title);
		        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	
	        if (this.ringtoneEnabled && this.hasTelephony()) {
	            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (this.notificationEnabled) {
	            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (this.alarmEnabled) {
	            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (this.shareEnabled) {
	            menu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305454_activity_title);
        
        // The music_controls stub is inflated with the music_controls layout; if inflation returns
        // nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
            	stub.setVisibility(View.GONE);
            }
        }
        
        // Every control button sends its clicks to onClick.
        if (this.playButton == null) {
        	this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
        	this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
        	this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
        	this.pauseButton.setOnClickListener(this);
        }
        
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
        	ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
        	ib.setOnClickListener(this);
        }
        
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
        	ib.setOnClickListener(this);
        }
        
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
        	ib.setOnClickListener(this);
        }

		// The layout must contain the recycler view; it is used without a null check here and in
		// several handlers.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        
	    this.layoutManager = new LinearLayoutManager(this);
	    this.recyclerView.setLayoutManager(this.layoutManager);
        
	    if (this.defaultColor == Color.WHITE) {
	    	this.defaultColor = ColorResolver.resolve(this);
	    }
        
		boolean isGettingTrackInfo = false;
        // Restores the track info and menu state written by onSaveInstanceState; a saved
        // trackInfoItem means a metadata fetch was in progress.
        if (savedInstanceState != null) {
		    this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
		    this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    isGettingTrackInfo = this.trackInfoItem != null;
		    
		    this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		    this.statusText = savedInstanceState.getString("StatusText");
		    if (this.statusText != null) {
			    this.setTrackTitle(this.statusText);
		    }
		    this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
		    this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		
	    // Only a fresh launch auto-plays; a recreation with saved state does not.
	    this.pendingAutoPlay = savedInstanceState == null;
	    	    
    	// If the manager is not already loading: an expandable playlist is loaded from its saved
    	// file through a LOAD request whose answer arrives at PlaylistManagerReceiver; otherwise
    	// the list is built straight from the four resource arrays and shown at once.
    	if (!Audio305454_PlaylistManager.isLoading(this)) {
	    	this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305454_track_types, R.array.Audio305454_track_files);
	
	    	if (this.playlistExpandable) {
				this.needRefresh = true;
				// Maximum age of the saved playlist file: one day. It is 0 while
				// track info is shown or being fetched.
				long expiration = 0;
				if (!this.showingTrackInfo && !isGettingTrackInfo) {
					expiration = DateUtils.DAY_IN_MILLIS;
				}
		    	
		    	Intent i = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.action.LOAD", null, this, Audio305454_PlaylistManager.class);
				i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305454_playlist.json");
				i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		        
				startService(i);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio305454/playlist_788346_504518_305454";
				expander = expander.addTracks(this, R.array.Audio305454_track_files, R.array.Audio305454_track_titles, R.array.Audio305454_track_descriptions, R.array.Audio305454_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.loadShuffleMode();
				expander.repeatMode = this.loadRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				               
				this.updateList();
			}
		} else {
			// A load is already running, so no second LOAD is sent; the flags are recomputed only
			// on a fresh start, and the spinner is shown while the manager is expanding.
			if (savedInstanceState == null) {
		    	this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305454_track_types, R.array.Audio305454_track_files);
			}
			if (Audio305454_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		findViewById(R.id.contentAdLayout);
		AdManager.initialize();
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	this.displayRotation = display.getRotation();
        }
        
	    // White tells applyThemeColors to take the toolbar theme's primary color;
	    // onToolbarSwatchReady may recolor later.
	    this.applyThemeColors(Color.WHITE);
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens come from the activity_000_classes array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305454_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Share is pinned to the action bar when showShareAction is set. The refresh entry is kept
	 * only when needRefresh is set, and a spinner requested before the menu existed starts now;
	 * otherwise the entry is removed and refreshItem cleared.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (this.showShareAction) {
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
	    if (this.needRefresh) {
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
	 * The check marks follow the saved preferences: any shuffle mode other than SEQUENTIAL checks
	 * shuffle_mode_on, ONE_TRACK and ALL_TRACKS check their own entries, and any other repeat mode
	 * checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
	    	SubMenu subMenu = item.getSubMenu();
	    	if (subMenu != null) {
				ShuffleMode mode = this.loadShuffleMode();
	    		item = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
	    		if (item != null) {
	    			item.setChecked(true);
	    		}
	    	}
		}
    	item = menu.findItem(R.id.repeat_mode);
    	if (item != null) {
	    	SubMenu subMenu = item.getSubMenu();
	    	if (subMenu != null) {
				RepeatMode mode = this.loadRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					default: break;
				}
	    		item = subMenu.findItem(id);
	    		if (item != null) {
	    			item.setChecked(true);
	    		}
	    	}
    	}
        
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// When handled is still false at the end, the selection is passed to
		// super.onOptionsItemSelected.
		boolean handled = false;
		switch (menuItem.getItemId()) {
		    case R.id.refresh:
		    {
		    	// Save the list position and refresh the playlist
		    	this.saveListPosition();
		    	this.expandPlaylist();
				
				getEventName();
				this.getActivityTitleForAnalytics();
		    	handled = true;
		    	break;
		    }
		    // Stop is sent to the service as an intent with its stop action, like the other
		    // transport commands.
		    case R.id.stop:
		    	if (this.audioService != null) {
		    		this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		    	}
		    	handled = true;
		    	break;
		    case R.id.shuffle_mode_on:
		    	this.setShuffleMode(ShuffleMode.SHUFFLE, null);
		    	break;
		    case R.id.shuffle_mode_off:
		    	this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		    	break;
		    case R.id.repeat_mode_off:
		    	// Repeat changes are applied only when a playlist exists; otherwise the item goes
		    	// on to super.
		    	if (playlist != null) {
		    		this.setRepeatMode(RepeatMode.OFF, null);
		    		handled = true;
		    	}
		    	break;
		    case R.id.repeat_mode_single:
		    	if (playlist != null) {
		    		this.setRepeatMode(RepeatMode.ONE_TRACK, null);
		    		handled = true;
		    	}
		    	break;
		    case R.id.repeat_mode_all:
		    	if (playlist != null) {
		    		this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
		    		handled = true;
		    	}
		    	break;
		    case R.id.share:
		    {
				// Text priority: with a service track, listening_to around its title plus its URI
				// when it has one; else this playlist's current item through getNowPlayingText;
				// else listening_to with the activity title. A no_track title adds nothing,
				// leaving just the URI, or the activity-title text when there is none.
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, trackTitle);
					}
					AudioItem item = this.audioService.getCurrentItem();
					if (item != null && item.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(this.playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = this.getString(R.string.listening_to, this.getString(R.string.Audio305454_activity_title));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	            startActivity(shareIntent);
			    
		    	handled = true;
		    	break;
		    }
		    case R.id.goto_current_track:
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	handled = true;
		    	break;
		    default:
		    	break;
		}
		return handled ? handled : super.onOptionsItemSelected(menuItem);
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateTrackContextMenu; -1 means no position
		// and goes to super.
		int pos = item.getItemId();
		boolean handled = false;
		if (pos != -1) {
	    	switch (item.getGroupId()) {
		        case 1: // Ringtone
		        	// Ringtone, notification and alarm share one flow: without the write-settings
		        	// grant the user is sent to give it first, and with it the storage-permission
		        	// step runs next.
		        	if (this.ringtoneEnabled) {
		        		if (canWriteSettings()) {
			        		requestStoragePermission(1, pos);
		        		} else {
			        		requestWriteSettings(1, pos);
		        		}
		        	}
		        	handled = true;
		        	break;
		        case 2: // Notification sound
		        	if (this.notificationEnabled) {
		        		if (canWriteSettings()) {
			        		requestStoragePermission(2, pos);
		        		} else {
			        		requestWriteSettings(2, pos);
		        		}
		        	}
		        	handled = true;
		        	break;
		        case 3: // Alarm sound
		        	if (this.alarmEnabled) {
		        		if (canWriteSettings()) {
			        		requestStoragePermission(3, pos);
		        		} else {
			        		requestWriteSettings(3, pos);
		        		}
		        	}
		        	handled = true;
		        	break;
		        case 4: // Share
		        	// Share uses getNowPlayingText for the chosen row, not for the current track.
		        	if (this.shareEnabled) {
						Intent shareIntent = null;
		    	    	if (this.playlist != null) {
				            AudioItem track = playlist.getItem(pos);
				            if (track!= null) {
				                String text = getNowPlayingText(track);
								if (text.length() == 0) {
									text = this.getString(R.string.listening_to, ColorResolver.resolve(this, this.defaultColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
		        	handled = true;
		        	break;
		        // Caches one row, skipping live streams and items that are not cacheable. With the
		        // cache service bound the call is direct; otherwise an AudioCache DOWNLOAD intent
		        // starts the service for the same URI. Group 11 asks for auto-play, group 12 does
		        // not.
		        case 11: // Create cache
		        	if (this.playlist != null) {
			            AudioItem track = playlist.getItem(pos);
			            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
			            	if (this.audioCacheService != null) {
			            		this.audioCacheService.downloadItem(track.uri, false, true);
			            	} else {
							    Intent dlIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
								dlIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
								startService(dlIntent);
			            	}
				            
							getEventName();
							this.getActivityTitleForAnalytics();
			            }
		        	}
		        	handled = true;
		        	break;

		        case 12: // Create cache without playing
		        	if (this.playlist != null) {
			            AudioItem track = playlist.getItem(pos);
			            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
			            	if (this.audioCacheService != null) {
			            		this.audioCacheService.downloadItem(track.uri, false, false);
			            	} else {
								Intent dlIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
								dlIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
								startService(dlIntent);
			            	}
			            }
		        	}
		        	handled = true;
		        	break;
		        	
		        case 13: // Cancel cache
		        	// Cancelling needs the bound cache service; there is no intent path for it.
		        	if (this.playlist != null && audioCacheService != null) {
			            AudioItem track = playlist.getItem(pos);
			            if (track != null) {
			            	this.audioCacheService.cancelDownload(track.uri);
			            }
		        	}
		        	handled = true;
		        	break;
		        	
		        // Play and Restart both call playTrack for the row.
		        case 14: // Play
		        	this.playTrack(pos);
					getEventName();
					this.getActivityTitleForAnalytics();
		        	handled = true;
		        	break;

		        case 15: // Restart
		        	this.playTrack(pos);
					getEventName();
					this.getActivityTitleForAnalytics();
		        	handled = true;
		        	break;

		        case 16: // Pause
		        	// Pause and Stop apply only when the row is the service's current track on
		        	// this playlist; the command goes out as an intent with the service's action.
		        	if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
		        		this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		        	}
		        	handled = true;
		        	break;
		        case 17: // Stop
		        	if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
		        		this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		        	}
		        	handled = true;
		        	break;
		        case 18: // Reset
		        {
		        	// Reset rewinds the service to 0 when the row is the current track on this
		        	// playlist, and sets the cached size of the row's URI to 0 when the cache
		        	// service is bound; the list is redrawn only if something was done.
		        	boolean changed = false;
		        	if (this.audioService != null && this.playlist != null) {
			        	if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
			            	if (Audio305454.this.audioCacheService != null) {
			            		Audio305454.this.audioCacheService.setItemSize(this.playlist.getUri(pos), 0);
			            	}
			            	changed = true;
			        	} else if (Audio305454.this.audioCacheService != null) {
			        		Audio305454.this.audioCacheService.setItemSize(this.playlist.getUri(pos), 0);
			            	changed = true;
			        	}
			        	if (changed) {
					        RecyclerView.Adapter adapter = Audio305454.this.recyclerView.getAdapter();
					        if (adapter != null) {
					        	adapter.notifyDataSetChanged();
					        }
			        	}
		        	}
		        	handled = true;
		        	break;
		        }
		        // Deletes the row's cached file, directly or through an AudioCache DELETE intent
		        // when the cache service is not bound.
		        case 19: // Clear cache
		        	if (this.playlist != null) {
			            AudioItem track = playlist.getItem(pos);
			            if (track != null) {
			            	if (audioCacheService != null) {
			            		audioCacheService.deleteItem(track.uri);
			            	} else {
							    Intent deleteIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
								startService(deleteIntent);
			            	}
			            }
		        	}
		        	handled = true;
		        	break;
		        	
		        // Track info is offered for live streams on any release and for other items from
		        // API 10 (GINGERBREAD_MR1). The item is stored before the waiting dialog opens
		        // because onPrepareDialog starts the fetch from it.
		        case 6: // Track info
		        	if (playlist != null) {
		        		AudioItem track = playlist.getItem(pos);
		        		if (track != null && (track.type.isLiveStream() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)) {
		        			this.trackInfoItem = track;
		        			this.showDialog(Audio305454.DIALOG_WAITING_FOR_INFO);
		        		}
		        	}
		        	handled = true;
		        	break;
		        	
		        default:
		        	handled = super.onContextItemSelected(item);
	    	}
		} else {
			handled = super.onContextItemSelected(item);
		}
        return handled;
	}

	@Override
    protected void onPause() {
		super.onPause();
		// Saving here keeps the scroll position for the next updateList, including after
		// recreation.
		saveListPosition();
        this.retainingInstance = false;
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
    	this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The scroll offset is read from the open dialog at save time; trackInfoItem is stored
        // only when non-null, so a missing key means no fetch was running.
        super.onSaveInstanceState(bundle);
		if (this.trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
        	View sv = this.trackInfoView.findViewById(R.id.scrollview);
        	if (sv != null) {
        		this.trackInfoScrollY = sv.getScrollY();
        		bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        	}
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
	}

    @Override
     protected void onStart() {
    	super.onStart();
    	
		// The default play mode is read from PodcastPreferences on every start.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START action intent is bound with BIND_AUTO_CREATE, which creates the service if
        // needed; audioConnection then fills audioService.
        if (!this.audioBound && !this.audioBinding) {
			this.audioBinding = true;
	    	Intent startIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
           	bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            this.cacheBound = true;
        }
        // Receivers exist only between onStart and onStop; the null checks keep each one from
        // being registered twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter iF = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            iF.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iF.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            iF.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            iF.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
            	this.registerReceiver(this.audioServiceReceiver, iF);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter iF = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            iF.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
            	this.registerReceiver(this.ringtoneReceiver, iF);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter iF = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iF.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iF.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iF.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iF.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
            	this.registerReceiver(this.playlistReceiver, iF);
            }
        }

        // On a fresh start this runs before the bind completes, so the seek bar stays disabled
        // until onServiceConnected refreshes the controls.
        this.updatePlayerUi();
    }

	@Override
    protected void onStop() {
		super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio305454_PlaylistManager.isSaving(this)) {
        	this.requestSavePlaylist();
        }
        
		// The cache-state task is cancelled with interruption; its loop checks isCancelled between
		// rows.
		if (this.cacheStateTask != null) {
			this.cacheStateTask.cancel(true);
			this.cacheStateTask = null;
	    }
        // Unbinds whether the bind has completed or is still pending.
        if (this.audioBound || this.audioBinding) {
        	unbindService(audioConnection);
	        this.audioBound = false;
			this.audioBinding = false;
        }
        if (this.cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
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
        
        // Cached views are dropped so the next start looks them up again and updatePlayerUi
        // refills the title.
        this.trackTitle = null;
        this.seekBar = null;
		this.hideRefreshItem();
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onRestart() {
    	super.onRestart();

		// AdManager.refresh is called on a restart only for an expandable playlist.
		if (this.playlistExpandable) {
        	AdManager.refresh();
		}
    }

	@Override
    protected void onUserLeaveHint() {
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used by requestWriteSettings. If the grant was given, the stored request
		// continues with the storage-permission step; otherwise it is forgotten. The parameter
		// shadows the field, hence this.requestCode.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.requestCode != -1 && this.itemPosition != -1) {
					this.requestStoragePermission(this.requestCode, this.itemPosition);
				}
			} else {
				this.requestCode = -1;
				this.itemPosition = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onDestroy() {
	    super.onDestroy();

		// Any metadata fetch is cancelled and the blinker stopped so neither runs after the
		// activity is gone; audioService is dropped last.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		if (this.blinker != null) {
			this.blinker.stop();
		}
		this.audioService = null;
	}

	@Override
	public void onClick(View v) {
    	if (v != null) {
    		final int id = v.getId();
    		// Play hands this playlist to the service and starts its current index, or 0 without a
    		// playlist, with player type 0.
    		if (id == R.id.play) {
    	    	if (this.audioService != null) {
                	this.audioService.setPlaylist(this.playlist);
                	this.audioService.startIndex = 0;
    		        Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    	            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
    	            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
    	            startService(startIntent);
	                getEventName();
	                this.getActivityTitleForAnalytics();
    	    	}
    		} else if (id == R.id.pause) {
    	    	if (this.audioService != null) {
    	    		this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    	    	}
    		} else if (id == R.id.stop) {
    	    	if (this.audioService != null) {
    	    		this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    	    	}
    		} else if (id == R.id.prev) {
    			// Previous and Next drive the service when it holds this playlist; otherwise only
    			// this list's selection moves and the rows are redrawn, without starting playback.
    			if (isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
    			if (isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
    			} else if (this.playlist != null) {
    				this.playlist.next(Playlist.AdvanceReason.MANUAL);
            		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
    			} else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if (id == R.id.indicator_shuffle) {
    			// The indicator toggles between SEQUENTIAL and SHUFFLE, starting from the saved
    			// mode.
    			ShuffleMode shuffle = this.loadShuffleMode();
    			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
    				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			} else {
    				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		} else if (id == R.id.indicator_repeat) {
    			RepeatMode repeat = this.loadRepeatMode();
    			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
    			// the new mode.
    			switch (repeat) {
	    			case OFF: this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
	    			case ONE_TRACK: this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
	    			case ALL_TRACKS: this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
	    			default: break;
    			}
    		}
    	}
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        	case Audio305454.DIALOG_TRACK_INFO:
        	{
    			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
    			// can read its scroll offset.
    			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    			return new android.support.v7.app.AlertDialog.Builder(this)
	    		.setTitle(R.string.audio_context_menu_track_info)
	    		.setView(this.trackInfoView)
	    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) {
        	            Audio305454.this.showingTrackInfo = false;
	                }
	    		})
	    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
        	            Audio305454.this.showingTrackInfo = false;
					}
	    		})
	    		.create();
        	}
        	case Audio305454.DIALOG_WAITING_FOR_INFO:
        	{
        		// Indeterminate progress shown while the metadata task runs. Cancelling stops a
        		// running task and removes the dialog so the next showDialog builds a fresh one.
        		ProgressDialog p = new ProgressDialog(this);
        		p.setMessage(this.getString(R.string.getting_track_info));
        		p.setIndeterminate(true);
        		p.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio305454.this.trackInfoTask != null) {
		            		Audio305454.this.trackInfoTask.cancel(true);
		            		Audio305454.this.trackInfoTask = null;
			            	Audio305454.this.trackInfoItem = null;
							Audio305454.this.removeDialog(Audio305454.DIALOG_WAITING_FOR_INFO);
						}
					}
        		});
        		return p;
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
	protected void onPrepareDialog(int id, Dialog dialog ) {
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog each time it is shown. Each section's heading, divider and text
		// appear only for a non-empty value; a missing title shows track_has_no_title.
		if (id == Audio305454.DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
		        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
		        if (tv != null) {
		        	if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
		        		tv.setText(this.trackInfoTitle);
		        	} else {
		        		tv.setText(this.getString(R.string.track_has_no_title));
		        	}
		        }
		        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
		        View line = this.trackInfoView.findViewById(R.id.artist_line);
		        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
	        	if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (line != null) line.setVisibility(View.VISIBLE);
		        	if (tv != null) {
		        		tv.setText(this.trackInfoArtist);
		        		tv.setVisibility(View.VISIBLE);
		        	}
	        	} else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (line != null) line.setVisibility(View.GONE);
		        	if (tv != null) tv.setVisibility(View.GONE);
	        	}
		        heading = this.trackInfoView.findViewById(R.id.album_heading);
		        line = this.trackInfoView.findViewById(R.id.album_line);
		        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
	        	if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
	        		if (heading != null) heading.setVisibility(View.VISIBLE);
	        		if (line != null) line.setVisibility(View.VISIBLE);
	        		if (tv != null) {
	        			tv.setText(this.trackInfoAlbum);
	        			tv.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (heading != null) heading.setVisibility(View.GONE);
	        		if (line != null) line.setVisibility(View.GONE);
	        		if (tv != null) tv.setVisibility(View.GONE);
	        	}
		        heading = this.trackInfoView.findViewById(R.id.year_heading);
		        line = this.trackInfoView.findViewById(R.id.year_line);
		        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
	        	if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
	        		if (heading != null) heading.setVisibility(View.VISIBLE);
	        		if (line != null) line.setVisibility(View.VISIBLE);
	        		if (tv != null) {
	        			tv.setText(this.trackInfoYear);
	        			tv.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (heading != null) heading.setVisibility(View.GONE);
	        		if (line != null) line.setVisibility(View.GONE);
	        		if (tv != null) tv.setVisibility(View.GONE);
	        	}
		        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
		        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
		        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
	        		if (heading != null) heading.setVisibility(View.VISIBLE);
	        		if (line != null) line.setVisibility(View.VISIBLE);
	        		if (tv != null) {
	        			tv.setText(this.trackInfoShoutcast);
	        			tv.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (heading != null) heading.setVisibility(View.GONE);
	        		if (line != null) line.setVisibility(View.GONE);
	        		if (tv != null) tv.setVisibility(View.GONE);
	        	}
		        heading = this.trackInfoView.findViewById(R.id.description_heading);
		        line = this.trackInfoView.findViewById(R.id.description_line);
		        tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
	        	if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
	        		if (heading != null) heading.setVisibility(View.VISIBLE);
	        		if (line != null) line.setVisibility(View.VISIBLE);
	        		if (tv != null) {
		        		tv.setText(this.trackInfoDescription);
		        		tv.setVisibility(View.VISIBLE);
						// The scroll offset is reapplied in a post so it runs after the text has
						// been laid out.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
					        scrollView.post(new Runnable() { 
					        	@Override
		    					public void run() { 
					        		scrollView.scrollTo(0, Audio305454.this.trackInfoScrollY);
					        	}
					        });
						}
	        		}
	        	} else {
	        		if (heading != null) heading.setVisibility(View.GONE);
	        		if (line != null) line.setVisibility(View.GONE);
	        		if (tv != null) tv.setVisibility(View.GONE);
	        	}
			}
        } else if (id == Audio305454.DIALOG_WAITING_FOR_INFO) {
            // Showing the waiting dialog starts the fetch for trackInfoItem.
            AudioItem item = this.trackInfoItem;
        	if (item != null) {
				// Live streams are queried through StreamTrackInfoTask only when their URI is not
				// the last one that returned nothing; a repeat goes straight to showTrackInfo with
				// empty metadata.
				if (item.type.isLiveStream()) {
			        if (this.isNewUrl(item.uri)) {
			            this.trackInfoItem = item;
		    	        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305454TrackCallback(this, item));
		            	this.trackInfoTask = remoteTask;
		            	remoteTask.execute(new String[]{item.uri});
			        } else {
		            	this.showTrackInfo(item, TrackMetadata.empty());
			        }
				} else {
		            this.trackInfoItem = item;
		        	TrackInfoListener listener = new Audio305454TrackInfoListener(this, item);
	           		// Assets are opened as file descriptors, prefixed with the playlist folder
	           		// when there is one: folder "audio" and URI "01.mp3" give "audio/01.mp3".
	           		if (item.isAsset()) {
	           			AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;
			            try {
	            			String path = item.uri;
				        	String folder = this.playlist != null ? this.playlist.folder : null;
				        	if (folder != null && !"".equals(folder)) {
				        		path = folder + "/" + path;
				        	}
				        	assetTask.execute(this.getAssets().openFd(path));
	    		        } catch(IOException e) {
	    		            // If the asset cannot be opened the fetch is abandoned, and a posted
	    		            // runnable replaces the waiting dialog with the info dialog showing
	    		            // only the item's title and description.
	    		            e.printStackTrace();
	        				this.trackInfoTask = null;
	        	            this.trackInfoItem = null;
	    		            if (this.handler != null) {
	    		    	        this.handler.post(new Runnable() {
	    		    	        	private AudioItem item;
	    		    	        	
	    		    	        	// setItem stores the item in the runnable and returns the
	    		    	        	// runnable, so it can be set up inline inside the post call.
	    		    	        	public Runnable setItem(AudioItem i){
	    		    	        		item = i;
	    		    	        		return this;
	    		    	        	}
	    		    	        	
	    		    	            @Override
	    		    	            public void run() {
	    		    	                Audio305454.this.removeDialog(Audio305454.DIALOG_WAITING_FOR_INFO);
	    		    	                Audio305454.this.trackInfoTitle = this.item.title;
	    		    	                Audio305454.this.trackInfoAlbum = "";
	    		    	                Audio305454.this.trackInfoArtist = "";
	    		    	                Audio305454.this.trackInfoYear = "";
	    		    	                Audio305454.this.trackInfoShoutcast = "";
	    		    	                Audio305454.this.trackInfoDescription = item.description;
	    		    	                Audio305454.this.showingTrackInfo = true;
	    		                        Audio305454.this.showDialog(Audio305454.DIALOG_TRACK_INFO);
	    		    	            }
	    		    	        }.setItem(item));
	    		            }
	    		        }
	            	} else {
	            		// Any other item is handed to RemoteTrackInfoTask by URI.
	            		RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = fileTask;
	            		fileTask.execute(new String[]{item.uri});
	            	}
    			}
	        } else if (this.handler != null) {
		        // With no item to fetch both dialogs are removed; the removal is posted so it runs
		        // after showDialog returns.
		        this.handler.post(new Runnable() {
		            @Override
		            public void run() {
		                Audio305454.this.removeDialog(Audio305454.DIALOG_WAITING_FOR_INFO);
		                Audio305454.this.removeDialog(Audio305454.DIALOG_TRACK_INFO);
		            }
		        });
	        }
        }
    }

	/**
	 * Receives fetch results. The task references are cleared at once, and the dialog work is
	 * posted to the handler so the dialogs are touched on the main thread whichever thread calls
	 * this.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata tm) {
		this.trackInfoTask = null;
    	this.trackInfoItem = null;
		if (this.handler != null) {
	        this.handler.post(new Runnable() {
	            @Override
	            public void run() {
	                Audio305454.this.removeDialog(Audio305454.DIALOG_WAITING_FOR_INFO);
	        		// Metadata other than the TrackMetadata.empty() instance fills the stream
	        		// section: the song title goes two line breaks below the item title, then an
	        		// online or offline line (non-zero status means online) followed by the
	        		// listener and bitrate lines.
	        		if (tm != null && tm != TrackMetadata.empty()) {
	        			final String lineFeed = System.getProperty("line.separator");
	        			if (tm.getSongTitle().length() > 0) {
		        			Audio305454.this.trackInfoTitle = item.title + lineFeed + lineFeed + tm.getSongTitle();
	        			} else {
		        			Audio305454.this.trackInfoTitle = item.title;
	        			}
	        			int online = tm.status;
	        			int currentListeners = tm.currentListeners;
	        			int peakListeners = tm.peakListeners;
	        			int maxListeners = tm.maxListeners;
	        			int uniqueListeners = tm.uniqueListeners;
	        			int bitrate = tm.bitrate;
	        			String s = online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
	        				s += lineFeed;
		        			s += getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
		        			s += lineFeed;
		        			s += getString(R.string.metadata_peak_listeners, peakListeners);
		        			s += lineFeed;
		        			s += getString(R.string.metadata_max_listeners, maxListeners);
		        			s += lineFeed;
		        			s += getString(R.string.metadata_bitrate, bitrate);
		        		Audio305454.this.trackInfoShoutcast = s;
	                } else {
	        			Audio305454.this.trackInfoTitle = item.title;
		                Audio305454.this.trackInfoShoutcast = "";
	                }
	                Audio305454.this.trackInfoArtist = "";
	                Audio305454.this.trackInfoAlbum = "";
	                Audio305454.this.trackInfoYear = "";
	                Audio305454.this.trackInfoDescription = item.description;
					Audio305454.this.trackInfoScrollY = 0;
	                Audio305454.this.showingTrackInfo = true;
	                Audio305454.this.showDialog(Audio305454.DIALOG_TRACK_INFO);
	                // Empty or missing metadata for a new URI records it as lastBadUrl, so the
	                // next request for that stream skips the fetch.
	                if ((tm == null || tm == TrackMetadata.empty()) && Audio305454.this.isNewUrl(item.uri)) {
	                	Audio305454.this.lastBadUrl = item.uri;
	                }
	            }
	        });
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A white swatch counts as no color and leaves the controls' background alone.
		if (swatchColor != Color.WHITE) {
			this.toolbarColor = swatchColor;
	        LinearLayout vg = (LinearLayout)findViewById(R.id.music_controls);
	        if (vg != null) {
	        	vg.setBackgroundColor(this.toolbarColor);
	        }
		}
		
	    // textColor becomes the active tint, or the theme primary when it is white.
	    this.applyThemeColors(textColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 are the sound types used by requestStoragePermission; a grant sets the
		// sound for the stored row, and an empty result array means the request was cancelled. The
		// pending fields are cleared afterwards in every case.
		switch (requestCode) {
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.itemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.itemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.itemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.requestCode = -1;
		this.itemPosition = -1;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as -1, are ignored.
		if (position >= 0) {
			this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
		}
	}
	

    /**
     * Reconciles cache records with the playlist and playback state on a background thread and
     * returns whether any record changed; onPostExecute then redraws the list. It reads the
     * activity's fields through its activity field.
     */
    final class CacheStateUpdateTask extends AsyncTask<Void, Integer, Boolean> {
    	Audio305454 activity;
    	
		@Override
		protected final void onCancelled() {
        }

		@Override
		protected final Boolean doInBackground(Void... args) {
    		boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
        		// With the cache setting on, a complete item's file is checked on disk; with it
        		// off no check is made, so every complete item is marked not complete.
        		boolean deleteOnComplete = CachePreferences.isCacheEnabled();
	            boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
            	
				if (activity.audioService != null) {
	            	boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	            	// For another playlist the service's item is not used, and both checks below
	            	// require isSamePlaylist, so no row counts as current.
	            	AudioItem playItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	                final int stop = activity.playlist.size();
		            // The loop stops early once the task is cancelled.
		            for (int position = 0; position < stop && !this.isCancelled(); position++) {
		            	AudioItem item = activity.playlist.getItem(position);
		            	if (item != null) {
			            	String path = item.uri;
			            	boolean isCurrentTrack = item.isSameAs(playItem);
							if (activity.audioCacheService.containsItem(path)) {
	    	            		CacheItem ci = activity.audioCacheService.getCacheItem(path);
	    	            		if (ci.complete) {
	    	            			// A complete item is switched back to not complete
	    	            			// unless its file is verified to exist.
	    	            			boolean exists = false;
	    	            			if (deleteOnComplete) {
	    	            				exists = activity.audioCacheService != null && path != null && path.length() > 0 && (new File(activity.audioCacheService.getFilePath(path))).exists();
	    	            			}
	    	            			
		    	            		if (!exists) {
							            activity.audioCacheService.setItemComplete(path, false);
							            changed = true;
		    	            		}
	    	            		}
	        	            	CacheState state = ci.state;
	        	            	// With auto-download on, queued items that are cacheable and not
	        	            	// live streams start downloading without auto-play.
	        	            	if (downloadQueued && state == CacheState.QUEUED) {
	    	            			if (item.isCacheable() && !item.type.isLiveStream()) {
	    	                            activity.audioCacheService.downloadItem(item.uri, false, false);
	    	            			}
	        	            	} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
	    	            			if (!isSamePlaylist || !isCurrentTrack) {
		    	            			activity.audioCacheService.setItemStatus(path, CacheState.STOPPED);
		    	            			changed = true;
	    	            			}
	        	            	}
	    	            	}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isSamePlaylist && isCurrentTrack) {
		    	            	if (activity.audioService.isPlaying()) {
		    	            		if (activity.audioService.isStreaming()) {
		    	    	            	activity.audioCacheService.setItemStatus(path, CacheState.STREAMING);
		    	    	            	changed = true;
		    	            		} else {
		    	    	            	activity.audioCacheService.setItemStatus(path, CacheState.PLAYING);
		    	    	            	changed = true;
		    	            		}
		    	            	} else if (activity.audioService.isPaused()) {
		    	            		activity.audioCacheService.setItemStatus(path, CacheState.PAUSED);
	    	    	            	changed = true;
		    	            	}
			            	}
		            	}
		            }
				} else {
	                // Without a service only the completeness check runs.
	                final int stop = activity.playlist.size();
		            for (int position = 0; position < stop && !this.isCancelled(); position++) {
		            	AudioItem item = activity.playlist.getItem(position);
		            	if (item != null) {
			            	String path = item.uri;
							if (activity.audioCacheService.containsItem(path)) {
	    	            		CacheItem ci = activity.audioCacheService.getCacheItem(path);
	    	            		if (ci.complete) {
	    	            			// A complete item is switched back to not complete
	    	            			// unless its file is verified to exist.
	    	            			boolean exists = false;
	    	            			if (deleteOnComplete) {
	    	            				exists = activity.audioCacheService != null && path != null && path.length() > 0 && (new File(activity.audioCacheService.getFilePath(path))).exists();
	    	            			}
	    	            			
		    	            		if (!exists) {
							            activity.audioCacheService.setItemComplete(path, false);
							            changed = true;
		    	            		}
	    	            		}
							}
		            	}
		            }
				}
            }
			return changed;
		}

        @Override
		protected final void onPostExecute(Boolean result) {
			// Nothing is redrawn after cancellation or when no record changed.
			boolean changed = result.booleanValue();
			if (!this.isCancelled()) {
				if (changed) {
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
}
