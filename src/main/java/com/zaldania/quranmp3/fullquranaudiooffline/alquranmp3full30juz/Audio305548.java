/*
 * Shows a track list with music controls and keeps it in step with a bound audio playback service
 * and a bound cache service. onCreate either builds the playlist from resource arrays or asks the
 * playlist manager service to load it; the manager answers by broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes each of these. Service broadcasts and a once-a-second poll drive the title, seek bar and
 * play/pause buttons. Shuffle and repeat modes live in shared preferences and are read back
 * whenever indicators or menus refresh.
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

public class Audio305548 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance; it is used only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
    /**
     * Dialog ids for showDialog and onCreateDialog. The "getting" progress dialog is shown first,
     * and its onPrepareDialog starts the lookup whose result opens the info dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	private static boolean sEnabled = true;

    /**
     * Sound group (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
     * dialog, the system settings screen or a runtime permission request is in progress; -1 in
     * both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    
    private CacheLoader playlistLoader;
    
    private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
    /**
     * Both colors start with the same constant until applyToolbarColors replaces them. activeColor
     * tints the transport controls and enabled indicators, and inactiveColor tints the shuffle and
     * repeat indicators when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * cacheServiceBound takes the return value of bindService. serviceBindRequested stops onStart
     * from binding a second time while the audio connection is pending and serviceBound is still
     * false.
     */
    private boolean cacheServiceBound;
    private boolean serviceBindRequested = false;
    /**
     * These menu switches are all on here; they gate the per-track context menu entries, the
     * handling of those entries and the share toolbar action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; lookup
     * callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Fields shown by the track info dialog. fillTrackInfo or the file-info listener fills them,
     * onPrepareDialog reads them, and onSaveInstanceState saves them so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * -1 until onCreate resolves it; the share context menu entry uses it when a track gives no
	 * listening text.
	 */
	int fallbackTitleId = -1;

    /**
     * Track whose info is being fetched. It is saved as a parcelable, so a non-null value after a
     * restore means a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last live stream whose lookup gave no metadata. A later request for the same
     * stream skips the network task and shows empty info at once.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
	/**
	 * Decided by Playlist.isExpandable from the track type and file arrays. When true, the
	 * playlist goes through the playlist manager for loading and refreshing, and it is saved on
	 * stop.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private View trackInfoView;
	/**
	 * True only for a fresh launch. Whichever of refreshTrackList and the service connection first
	 * sees both a playlist and the service may start track 0, and then clears it.
	 */
	private boolean awaitingFirstSync;
	/**
	 * Last text passed to setTrackTitle; it is saved and restored so the title survives
	 * recreation.
	 */
	private String statusText;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStatusTask cacheStatusTask;
	private AudioService audioService;
	private AudioCacheService cacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean serviceBound = false;
	/**
	 * Non-null only while the options menu keeps the refresh item; the refresh animation is shown
	 * through it.
	 */
	private MenuItem refreshMenuItem;
	boolean showingTrackInfo;
	/**
	 * Set when the refresh animation is asked for before the menu item exists; onCreateOptionsMenu
	 * starts the animation once the item appears.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
	 * and is saved with the instance state.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	private AudioServiceReceiver audioServiceReceiver;
	private int lastRotation = -1;
	
	// True when the uri differs from the last stream whose status page could not be read.
	private boolean differsFromLastBadHtml(String l_uri) {
		// A null uri counts as not differing, so onPrepareDialog shows empty info for such a
		// stream without starting a lookup.
		return l_uri != null && !l_uri.equals(this.lastBadHtml);
	}

	// Reconciles the cache state of each playlist item with the files on disk and the player state.
	final class CacheStatusTask extends AsyncTask {
    	/**
    	 * Must be assigned before execute, because doInBackground reads the activity's playlist
    	 * and services through it with no null check on this field.
    	 */
    	Audio305548 activity;
    	
      	/**
      	 * Returns a Boolean that is true when any cache entry was changed, so onPostExecute
      	 * redraws the list only when something moved. With no playlist or no cache service it does
      	 * nothing and returns false.
      	 */
      	@Override
    	protected final Object doInBackground(Object[] params) {
            boolean changed;
        	
            if (activity.playlist != null && activity.cacheService != null) { 
            	// doDelete is the cache-enabled preference. When caching is off, the check below
            	// marks every complete entry incomplete; when it is on, it marks only those whose
            	// file is missing.
            	boolean doDelete = CachePreferences.isCacheEnabled();
            	boolean doDownload = CachePreferences.isAutoDownloadEnabled();
            	
            	if (activity.audioService != null) {
            		// If the service is playing another playlist, the empty item stands in as
            		// current, so no row here matches and any PLAYING or STREAMING entry is reset
            		// below.
            		boolean sameTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                	AudioItem currentItem = sameTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                	
                	int numTracks = activity.playlist.size(); 
                	changed = false;
                    // isCancelled is checked on every pass, so onStop's cancel(true) ends a long
                    // scan early.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    	AudioItem trackItem = activity.playlist.getItem(i);
                    	if (trackItem != null) {
                    		String key = trackItem.uri;
                    		boolean sameTrackItem = trackItem.isSameAs(currentItem);

                    		if (activity.cacheService.containsItem(key)) {
	                    		CacheItem cacheItem = activity.cacheService.getCacheItem(key);
	                    		
	                    		// Example: with caching on and the file deleted from disk, the
	                    		// entry is complete but the file check fails, so it becomes
	                    		// incomplete and the row shows it as not cached.
	                    		if (cacheItem.complete && !(doDelete && activity.isCachedFileExists(key))) {
		                    		activity.cacheService.setItemComplete(key, false);
		                    		changed = true;
		                    	}
	                    		
	                    		CacheItem.CacheState cacheState = cacheItem.state;
	                    		
	                    		// A QUEUED entry starts downloading only when auto-download is on,
	                    		// and only for a cacheable track that is not a live stream;
	                    		// download is called with both flags false.
	                    		if (doDownload && cacheState == CacheItem.CacheState.QUEUED) {
	                    			if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
	                    				activity.cacheService.downloadItem(trackItem.uri, false, false);
	                    			}
	                    		} else if ((cacheState == CacheItem.CacheState.PLAYING || 
	                    				cacheState == CacheItem.CacheState.STREAMING) && (!sameTrack || !sameTrackItem)) {
	                    			activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
	                    			changed = true;
	                    		}
	                    	}
	                    		
	                    	// The service's current track takes its state from the service:
	                    	// STREAMING or PLAYING while playing, or PAUSED. A stopped service
	                    	// leaves the entry unchanged.
	                    	if (sameTrack && sameTrackItem) {
		                		if (activity.audioService.isPlaying()) {
		                			if (activity.audioService.isStreaming()) {
		                				activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
		                				changed = true;
		                			} else {
		                				activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
		                				changed = true;
		                			}
		                		} else if (activity.audioService.isPaused()) {
		                			activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
		                			changed = true;
		                		}
	                    	}
                    	}
                    }
            	} else {
            		// With no audio service, only the completeness check runs; play states are not
            		// touched.
            		int numTracks = activity.playlist.size();
            		changed = false;

                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    	AudioItem trackItem = activity.playlist.getItem(i);
                    	
                    	if (trackItem != null) {
                    		String key = trackItem.uri;

                    		if (activity.cacheService.containsItem(key) && activity.cacheService.getCacheItem(key).complete
                    				&& !(doDelete && activity.isCachedFileExists(key))) {
	                    		activity.cacheService.setItemComplete(key, false);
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

    	@Override
		protected final void onCancelled() {
		}
		
    	@Override
		protected final void onPostExecute(Object result) {
    		Boolean changedResult = (Boolean)result;
    		
			// A cancelled task leaves the UI alone. Otherwise a change triggers a full
			// notifyDataSetChanged, because any number of rows may have changed.
			if (!isCancelled()) {
				if (changedResult && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
   }
	
	/**
	 * Reacts to the audio service's broadcasts, but only while the service holds a playlist that
	 * isSameAs this activity's; broadcasts about other playlists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        boolean samePlaylist = Audio305548.this.isCurrentPlaylistPlaying();
	        
	        if (samePlaylist) {
		    	if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
		    		String statusString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					
					// The STATE extra must hold a PlaybackState constant name, because
					// Enum.valueOf throws for any other string and for null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
		    		switch (state) {
			    		// Preparing shows the service's now-playing text, shows the pause button,
			    		// stops blinking and rewinds the seek bar and time to zero before a new
			    		// track reports its position.
			    		case Preparing:
			    			if (audioService != null) {
			    				Audio305548.this.setTrackTitle(audioService.getNowPlayingText());
			    			}
			    			Audio305548.this.updatePlayPauseButtons(true);
			    			stopBlinking();
			    			if (seekBar != null) {
			    				seekBar.setProgress(0);
			    			}
			    			Audio305548.this.setCurrentTimeText("0:00");
			    			break;
			    		// On stop the title is cleared, unless it already shows the no-track text,
			    		// which stays so the bar does not go blank.
			    		case Stopped:
			    			resetSeekBar();
			    			Audio305548.this.updatePlayPauseButtons(false);
			    			stopBlinking();
			    			
			    			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				    			Audio305548.this.setTrackTitle("");
			    			}
			    			break;
			    		case Playing:
                            // setupSeekBar reads the new duration and position and restarts the
                            // once-a-second progress poll while playing.
                            setupSeekBar();
                            Audio305548.this.updatePlayPauseButtons(true);
			    			stopBlinking();
			    			break;
			    		case Paused:
			    			Audio305548.this.updatePlayPauseButtons(false);
			    			// While paused, the current-time text blinks until another state calls
			    			// stopBlinking.
			    			startBlinking();
			    			break;
			    		default:
			    			break;
		    		}
		            // Every state change redraws all rows, so each row's play-state icon follows
		            // the service.
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
			            adapter.notifyDataSetChanged();
		            }
		    	} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
	    			if (seekBar != null) {
		    			// The position is in the seek bar's units, and the same value is formatted
		    			// for the time text.
		    			int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
		    			seekBar.setProgress(seekPosition);
                        Audio305548.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
	    			}		    	
		    	} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    		String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
		    		// Empty or missing text becomes the no-track string. Text that arrives while
		    		// the service is stopped is blanked, unless the title already shows no-track.
		    		// Example: stopped with title "Track 1" gives "", so a stop leaves no stale
		    		// title.
		    		if (nowPlayingText != null && nowPlayingText.length() != 0) {
		    			if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
		    					statusText != null && !statusText.equals(getString(R.string.no_track))) {
			    			nowPlayingText = "";
		    			}
		    		} else {
		    			nowPlayingText = getString(R.string.no_track);
		    		}
		    		Audio305548.this.setTrackTitle(nowPlayingText);
		    	} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
		    	} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
		    		// Error messages replace the title; a broadcast without a message changes
		    		// nothing.
		    		String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
		    		if (message != null) {
		    			Audio305548.this.setTrackTitle(message);
		    		}
		    	}
	        }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
	}
	
	/**
	 * Handles the playlist manager's replies to LOAD, SAVE and EXPAND requests and installs the
	 * resulting playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        // samePlaylist is measured against the old playlist, before it is replaced. It is
		        // also true when the service has no playlist yet, so the new list is handed over
		        // in that case too.
		        boolean samePlaylist = audioService != null 
		        		&& (audioService.getPlaylist() == null 
		        		|| audioService.getPlaylist().isSameAs(playlist));
		        
	        	// Shuffle and repeat modes from shared preferences override whatever the loaded
	        	// playlist carried.
	        	Playlist.RepeatMode repeatMode = loadRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = loadShuffleMode();
	        	
	    		Playlist nextPlaylist = Audio305548_PlaylistManager.getCurrentPlaylist();
			        		
	        	if (nextPlaylist != null) {
	        		playlist = nextPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		
	        		// The sync runs before the list is redrawn, so the service's current track
	        		// index is carried onto the new playlist and its row is highlighted.
	        		syncServicePlaylist(playlist);
	    	        
	        		refreshTrackList();
	        		updateIndicators();
	            	
	            	// Sets the manager's current playlist to this list and sends a SAVE request.
	            	savePlaylist();
		    		
		    		if (samePlaylist) {
		    			audioService.setPlaylist(playlist);
		    			audioService.startIndex = 0;
		    		}

				    setupSeekBar();

		    		// A service paused on this playlist restarts the blink that the seek bar reset
		    		// would otherwise leave still.
		    		if (audioService != null && isCurrentPlaylistPlaying()
		    				&& audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
		    		}
	        	}
	        	
	        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// No stored playlist could be loaded, so it is rebuilt from the resource arrays.
	        	expandPlaylist();		        	
	        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		        // Same install steps as PLAYLIST_LOADED but without a save, since expandPlaylist
		        // already asked the manager to save after expanding.
		        boolean samePlaylist = audioService != null 
		        		&& (audioService.getPlaylist() == null 
		        		|| audioService.getPlaylist().isSameAs(playlist));
		        
		        Playlist.RepeatMode repeatMode = loadRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = loadShuffleMode();
	        	
		    	Playlist nextPlaylist = Audio305548_PlaylistManager.getCurrentPlaylist();
			        		
	        	if (nextPlaylist != null) {
	        		playlist = nextPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		
	        		syncServicePlaylist(playlist);
		    		
	        		refreshTrackList();
	        		updateIndicators();

	            	if (samePlaylist) {
	            		audioService.setPlaylist(playlist);
		    			audioService.startIndex = 0;
	            	}	            		
	        	}
	        	
	            // The refresh animation stops even when no playlist came back.
	            stopRefreshAnimation();

	        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.ERROR".equals(action)) {

	        	// Only ERROR_EXPANDING has a reaction, which stops the refresh animation; STATUS
	        	// must hold a PlaylistStatus constant name or valueOf throws.
	        	String statusString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
	        	if (statusString != null) {
		        	PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio305548.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
	        	}
	        	
	        }
		}
	}
	
	/**
	 * Each tick flips the current-time view's visibility; stopBlinking stops the timer and makes
	 * the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio305548.this.timeCurrentView != null) {
				if (blinkVisible) {
					Audio305548.this.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					Audio305548.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});	
	
	/**
	 * Called once bindService connects; this is where the service's playlist and this activity's
	 * are reconciled.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            setupSeekBar();
            // If the service was already paused, blinking resumes so the paused state shows after
            // the activity is recreated.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours replaces our instance, so the
                // current index and state come from the service. An empty or missing one takes
                // ours instead. A different non-empty service playlist is left playing untouched.
                if (currentServicePlaylist != null && currentServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(currentServicePlaylist)) {
                        playlist = currentServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                } else {
		            audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Only a fresh launch, one without saved state, starts track 0 once the service
                // connects. The flag is cleared so it happens once, even if refreshTrackList
                // reaches it first. As in refreshTrackList, a service playing or paused on this same playlist
                // is left alone.
                if (awaitingFirstSync) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }

                    awaitingFirstSync = false;
                }
            }

            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };	
	
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the cache service is then pointed at
            // this screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            
        	cacheService.switchCache("Audio305548_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader and cache service are cleared so later calls see the cache as
            // unavailable.
            playlistLoader = null;
            cacheService = null;
        }
    };
	    
	/**
	 * Polls the service position once a second. It reschedules itself only while isPlaying is
	 * true, so pausing or stopping ends the loop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
	    			int seekPosition = audioService.getPosition();
	    			if (seekPosition != -1) {
		    			seekBar.setProgress(seekPosition);
	                    Audio305548.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
	    			} else {
		    			seekBar.setProgress(seekPosition);
	                    Audio305548.this.setCurrentTimeText("0:00");
	    			}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};	

	/**
	 * Returns "audio_event", built from the lowercased "Audio" plus the suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ends with the view visible, so stopping mid-blink cannot leave the time hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * onStop nulls seekBar, so it is looked up again before use.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * False with no cache service or an empty uri; otherwise it checks whether the file at the
	 * cache service's path for that uri exists.
	 */
	private boolean isCachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Hands the playlist to the service, keeping the service's current track where the lists match.
	private void syncServicePlaylist(Playlist nextPlaylist) {
		// Does nothing without a service or a next playlist. If the service has no playlist, next
		// is handed over directly with no index recovery.
		if (audioService != null && nextPlaylist != null) {
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null) {
				Playlist.prepare();

				// If the service list already matches the current playlist field, index recovery
				// is skipped. Otherwise a service playing some other playlist is left alone, and
				// the method returns without handing over.
				if (!currentServicePlaylist.matches(playlist)) {
					if (!currentServicePlaylist.isSameAs(nextPlaylist)) {
						return;
					}

					// Keeps the service list's own index when it points at the service's current
					// item. Otherwise it searches next for that item, first by item and then by
					// uri, and uses -1 if nothing is found.
					int currentServiceIndex = currentServicePlaylist.getCurrentIndex();
					if (currentServiceIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(currentServiceIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentServiceIndex = nextPlaylist.indexOf(currentItem);
							if (currentServiceIndex == -1) {
								currentServiceIndex = nextPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentServiceIndex = -1;
						}
					}

					// An index that is not valid for next, including -1, leaves next's own current
					// index in place.
					if (nextPlaylist.isValidIndex(currentServiceIndex)) {
						nextPlaylist.setCurrentIndex(currentServiceIndex);
					}
				}

				// Copies the service state so rows drawn from next show it.
				nextPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(nextPlaylist);
			audioService.startIndex = 0;
		}
	}
    
    /**
     * An argument of -1 takes the active color from the toolbar theme's primary color; any other
     * value is used directly. The inactive color is the theme's secondary color for that active
     * color. Transport controls and times get the active color, and shuffle and repeat start
     * inactive until their indicators are updated.
     */
    private void applyToolbarColors(int statusBarColor) {
        if (statusBarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = statusBarColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView indicatorImageView = findViewById(R.id.play);
        if (indicatorImageView != null) {
            indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorImageView = findViewById(R.id.pause);
        if (indicatorImageView != null) {
            indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
    	TextView indicatorTextView = findViewById(R.id.track_title);
    	if (indicatorTextView != null) {
            indicatorTextView.setTextColor(activeColor);
    	}

    	indicatorTextView = findViewById(R.id.time_current);
    	if (indicatorTextView != null) {
            indicatorTextView.setTextColor(activeColor);
    	}
    	
        indicatorImageView = findViewById(R.id.prev);
    	if (indicatorImageView != null) {
    		indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}

        indicatorImageView = findViewById(R.id.next);
    	if (indicatorImageView != null) {
    		indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}
    	 
        indicatorImageView = findViewById(R.id.indicator_shuffle);
    	if (indicatorImageView != null) {
    	    indicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    	}

        indicatorImageView = findViewById(R.id.indicator_repeat);
    	if (indicatorImageView != null) {
    	    indicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	indicatorTextView = findViewById(R.id.time_total);
    	if (indicatorTextView != null) {
            indicatorTextView.setTextColor(activeColor);
    	}
    }

	/**
	 * Negative indexes are ignored. A valid tap plays that track, replacing whatever the service
	 * was doing.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info) and its item id is the track index, and onContextItemSelected reads both back. The
	 * ringtone entry needs a phone radio, and the info entry needs a non-null item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem trackItem = playlist.getItem(itemIndex);
			
	        if (trackItem != null) {
	            menu.setHeaderTitle(trackItem.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
	        } else {			
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
			
            if (ringtoneMenuEnabled && hasTelephony()) {
		        menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationMenuEnabled) {
		        menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmMenuEnabled) {
		        menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
		        
            if (shareMenuEnabled) {
		        menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
		}
	}
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio305548_activity_title);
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
	
	/**
	 * Below Android M there is no runtime write-settings permission, so it is treated as granted.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
	
	    return true;
	}
	
	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Code 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
	 * access was granted, the saved sound request runs now; if not, the pending values are
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
			       pendingPermissionRequest = -1;
		           pendingTrackIndex = -1;
				}					
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and sends a play intent with the current index, or 0
	 * when there is no playlist. Pause and stop send the service's own actions.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
	        if (id == R.id.play) {
	        	if (audioService != null) {
	        		audioService.setPlaylist(playlist);
	        		audioService.startIndex = 0;
			        Intent intent = new Intent(audioService.getPlayAction(), null,
				            this, audioService.getClass());
			        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", 
			        		playlist != null ? playlist.getCurrentIndex() : 0);
			        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
	            	startService(intent);
	            	getAnalyticsEventName();
	            	getActivityTitleForAnalytics();
	            }
	        } else if (id == R.id.pause) {
	        	if (audioService != null) {
			        Intent intent = new Intent(audioService.getPauseAction(), null,
				            this, audioService.getClass());
	            	startService(intent);
	            }
	        } else if (id == R.id.stop) {
	        	if (audioService != null) {
			        Intent intent = new Intent(audioService.getStopAction(), null,
				            this, audioService.getClass());
	            	startService(intent);
	            }
	        } else if (id == R.id.prev) {
	        	// When the service holds another playlist, previous and next only move this list's
	        	// cursor and redraw it; nothing plays.
	        	if (isCurrentPlaylistPlaying()) {
			        Intent intent = new Intent(audioService.getPreviousAction(), null,
				            this, audioService.getClass());
	        		startService(intent);
	        	} else {
	        		if (playlist != null) {
	        			playlist.previous();
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
				            adapter.notifyDataSetChanged();  
			            }
	        		} else {
				        Toast.makeText(Audio305548.this, 
				        		R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}        		
	        	}
	        } else if (id == R.id.next) {
	        	if (isCurrentPlaylistPlaying()) {
			        Intent intent = new Intent(audioService.getNextAction(), null,
				            this, audioService.getClass());
	        		startService(intent); 
	        	} else {
	        		if (playlist != null) {
			            playlist.next(Playlist.AdvanceReason.MANUAL);
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
				            adapter.notifyDataSetChanged();  
			            }
	        		} else {
				        Toast.makeText(Audio305548.this, 
				        		R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        } else if (id == R.id.indicator_shuffle) {
	        	// Anything other than SEQUENTIAL counts as on, so a click turns it to SEQUENTIAL.
	        	Playlist.ShuffleMode playlistMode = loadShuffleMode();
	        	if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
	        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	} else {
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
			} else if (id == R.id.indicator_repeat) {
				// Each click cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
    /**
     * Item id -1 has no track index, so it goes to the superclass. For groups 1-3 the group number
     * is also the permission request code, and onRequestPermissionsResult maps it back to the
     * sound type.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	if (itemId == -1) {
    		return super.onContextItemSelected(item);
    	}

		switch (item.getGroupId()) {
    		case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
	                    setSoundWithPermission(1, itemId);
                    } else {
                    	requestWriteSettingsPermission(1, itemId);
                    }
                }
    			break;
    		case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
	                    setSoundWithPermission(2, itemId);
                    } else {
                    	requestWriteSettingsPermission(2, itemId);
                    }
                }
    			break;
    		case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
	                    setSoundWithPermission(3, itemId);
                    } else {
                    	requestWriteSettingsPermission(3, itemId);
                    }
                }
    			break;
    		case 4:
                if (shareMenuEnabled) {
					Intent intent;

					if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // A track that gives empty listening text falls back to text built
                            // from fallbackTitleId; the text goes to a plain-text ACTION_SEND
                            // chooser.
                            String title = buildListeningText(trackItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, 
                                    ColorResolver.resolve(
                                        Audio305548.this,
                                        fallbackTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Audio305548.this, 
                                    R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
					} else {
				        Toast.makeText(Audio305548.this, 
				        		R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				        intent = null;
					}

			        if (intent != null) {
				        startActivity(intent);
			        }
                }
    			break;
    		case 6:
    			if (playlist != null) {
    				AudioItem trackItem = playlist.getItem(itemId);
    				if (trackItem != null) {
    					trackItem.type.isLiveStream();
						pendingTrackItem = trackItem;
						// Only the progress dialog is opened here; onPrepareDialog reads
						// pendingTrackItem and starts the lookup.
						showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
    			} 
    			break;
    		// Groups 11 and 12 download a cacheable, non-live track, with autoplay on and off
    		// respectively. The bound cache service is called directly; when it is unbound, a
    		// DOWNLOAD intent starts the service with the same uri and autoplay flag.
    		case 11:
    			if (playlist != null) {
    				AudioItem trackItem = playlist.getItem(itemId);
    				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
    					if (cacheService != null) {
    	        			cacheService.downloadItem(trackItem.uri, false, true);
    					} else {
					        Intent cacheServiceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
							        getApplicationContext(), AudioCacheService.class);
	
							cacheServiceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
							cacheServiceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
					
	                		startService(cacheServiceIntent);
    					}
    					
    					getAnalyticsEventName();
    					getActivityTitleForAnalytics();
    				}
		        }
    			break;
    		case 12:
    			if (playlist != null) {
    				AudioItem trackItem = playlist.getItem(itemId);
    				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
    					if (cacheService != null) {
    	        			cacheService.downloadItem(trackItem.uri, false, false);
    					} else {
					        Intent cacheServiceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
							        getApplicationContext(), AudioCacheService.class);
	
							cacheServiceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
							cacheServiceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
				            startService(cacheServiceIntent);
    					}
    				}
		        }
    			break;
    		case 13:
    			// Cancelling needs the bound service; with no binding the request is ignored.
    			if (playlist != null && cacheService != null) {
    				AudioItem trackItem = playlist.getItem(itemId);
    				if (trackItem != null) {
    					cacheService.cancelDownload(trackItem.uri);
    				}
		        }
    			break;
    		case 14:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
		    	break;
    		case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
                break;
    		// Pause and stop act only on the row that is the current track of the service's
    		// playlist, and they turn autoplay off first.
    		case 16:
    			if (audioService != null && playlist != null &&
				        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
    				audioService.startIndex = 0;
    				audioService.setAutoPlay(false);
    				
			        Intent intent = new Intent(audioService.getPauseAction(), null,
					        Audio305548.this, audioService.getClass());
	            	startService(intent);
		        }
                break;
    		case 17:
    			if (audioService != null && playlist != null &&
				        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
    				audioService.startIndex = 0;
    				audioService.setAutoPlay(false);
    				
			        Intent intent = new Intent(audioService.getStopAction(), null,
					        Audio305548.this, audioService.getClass());
	            	startService(intent);
		        }
                break;
    		// For the current track: rewind to 0 and reset the cached size. For any other track,
    		// only the cached size is reset, and only when the cache service is bound. The list
    		// redraws only if something changed.
    		case 18:
				if (audioService != null && playlist != null) {
					boolean refresh = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(itemId), 0);
						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
                break;
    		case 19:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(trackItem.uri);
						} else {
					        Intent cacheServiceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null,
							        getApplicationContext(), AudioCacheService.class);
	
							cacheServiceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
					
	                		startService(cacheServiceIntent);
						}
					}
		        }
				break;
    		default:
    			return super.onContextItemSelected(item);
		}
                
        // Every handled group returns true, even when its guards skipped the action.
        return true;
    }
	 
    /**
     * Builds the controls, the list and the first playlist, and restores saved dialog and title
     * state. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio305548_activity_title);
		
		// The control bar is inflated before any buttons are looked up; if inflation yields
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With an inflated id of View.NO_ID, the inflated layout keeps the id set in its own layout
			// file.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
				
        if (playButton == null) {
        	playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
        	pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        ImageButton indicatorImageButton = findViewById(R.id.prev);
    	if (indicatorImageButton != null) {
    		indicatorImageButton.setOnClickListener(this);
    	}

        indicatorImageButton = findViewById(R.id.next);
    	if (indicatorImageButton != null) {
    		indicatorImageButton.setOnClickListener(this);
    	}
    	 
        indicatorImageButton = findViewById(R.id.indicator_shuffle);
    	if (indicatorImageButton != null) {
    		indicatorImageButton.setOnClickListener(this);
    	}

        indicatorImageButton = findViewById(R.id.indicator_repeat);
    	if (indicatorImageButton != null) {
    		indicatorImageButton.setOnClickListener(this);
    	}
        
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (fallbackTitleId == -1) {
            fallbackTitleId = ColorResolver.resolve(this);
        }

        // This local shadows the field. It is also true when a lookup was in progress, which
        // forces a fresh load with no cache age below.
        boolean showingTrackInfo = false;
        
        if (savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState, or restored values come
            // back null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            Audio305548.this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            Audio305548.this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            Audio305548.this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            Audio305548.this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            Audio305548.this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            Audio305548.this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
				Audio305548.this.setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
            
		awaitingFirstSync = savedInstanceState == null;
		
		// If the manager is not already loading, an expandable playlist is requested with LOAD
		// from the JSON file and a maximum age. Otherwise the playlist is built at once from the
		// four resource arrays and shown.
		if (!Audio305548_PlaylistManager.isLoading(this)) {
            
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio305548_track_types, R.array.Audio305548_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true;
                
                // A saved playlist is reused for one day unless track info is being restored.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                
	            if (showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.action.LOAD", null, 
                        this, Audio305548_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305548_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	            startService(intent);
            } else {
        		Playlist.PlaylistExpander playlistExpander = 
            			new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio305548/playlist_788346_504518_305548";
            	// The four arrays are read together to build one track per entry, with file,
            	// title, description and type.
            	playlistExpander = playlistExpander.addTracks(this, 
    	    			R.array.Audio305548_track_files, 
    	    			R.array.Audio305548_track_titles,
    	    			R.array.Audio305548_track_descriptions,
    	    			R.array.Audio305548_track_types);
            	playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        		playlistExpander.shuffleMode = loadShuffleMode();
        		playlistExpander.repeatMode = loadRepeatMode();
        		playlistExpander.ownerClassName = getClass().getName();
        		playlist = playlistExpander.build();
    			refreshTrackList();
            }
		} else {
            // A load is already running, for example across a rotation. A fresh launch recomputes
            // the flags; a restore keeps those from the bundle, and the spinner resumes if the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305548_track_types,
                        R.array.Audio305548_track_files);
                needRefreshAction = playlistExpandable;
            }

		    if (Audio305548_PlaylistManager.isExpanding(this)) {
		        startRefreshAnimation();
		    }
		}
                
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
	    AdManager.initialize();

	    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes the first coloring come from the toolbar theme, before any toolbar swatch
		// arrives.
		applyToolbarColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView and filled by onPrepareDialog each time; OK
     * and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the running
     * lookup and removes the dialog, so the next request creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                Audio305548.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
				            @Override
				            public final void onCancel(DialogInterface dialog) {
				            	showingTrackInfo = false;
				            }
					    })
                        .create();
				break;
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

		            @Override
		            public final void onCancel(DialogInterface dialog) {
		        		if (trackInfoTask != null) {
		        			trackInfoTask.cancel(true);
		        			trackInfoTask = null;
	                    	pendingTrackItem = null;
	                    	removeDialog(GETTING_TRACK_INFO_DIALOG);
		        		}
		            }
		        });
		        
		        dialog = progressDialog;

	            break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
    
    /**
     * Wraps "title (artist, album, year) uri" in the listening_to string, leaving out empty parts.
     * Example: title "T", artist "A", no album, year "Y" and a URL gives "T (A, Y) uri". With no
     * title it uses the uri alone, and a null item gives an empty text.
     */
    private String buildListeningText(AudioItem item) {
        String text;

        if (item == null) {
            text = "";
        } else {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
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
                text = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Metadata is compared by identity with TrackMetadata.empty(). With real metadata, the
     * stream's song title follows the track title after a blank line, and the status and listener
     * counts form the stream section. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a lookup task off the main thread. The task fields are cleared at once,
     * and the dialog swap is posted to the handler. An empty result marks the uri as the last bad
     * stream.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    if ((metadata == null || metadata == TrackMetadata.empty()) && differsFromLastBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and an animation asked for
     * before the menu existed starts now. Without the share action, its item is removed.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
		    MenuItem share = menu.findItem(R.id.share);
		    if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
 	
			    if (share != null) {
				    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    share.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
    
    /**
     * Cancels any lookup and stops the blink timer so no callbacks reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();

        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
  
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }
	
    /**
     * Refresh saves the list position before rebuilding, so the saved scroll index survives the
     * reload. Repeat choices need a playlist, or they fall through to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
            Toast.makeText(Audio305548.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
			break;
        case R.id.refresh:
        {
            savePlaybackPosition();

            expandPlaylist();
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            
            done = true;
        }
        break;
		case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                done = true;
            }
			break;
		case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                done = true;
            }
			break;
		case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                done = true;
            }
			break;
		case R.id.share:
		{
			// Share text prefers the service's now-playing text plus its URL, then this playlist's
			// current item, then the activity title.
			String title = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = buildListeningText(playlist.getCurrentItem());
            }

			if (title.length() == 0) {
				title = getString(R.string.listening_to, 
					getString(R.string.Audio305548_activity_title));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
            
            done = true;
			break;
		}
		case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, 
                        this, audioService.getClass());
                
                startService(intent);
            }
            done = true;
            break;
		default:
			break;
		}
		
		return done || super.onOptionsItemSelected(item);
	}
    
	/**
	 * Saves the scroll position and playback state on every pause, so refreshTrackList can restore
	 * the list later.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    savePlaybackPosition();
	    
	    retainingInstance = false;
	}

	/**
	 * The info dialog shows each optional section (artist, album, year, stream, description) with
	 * its heading and divider only when its text is non-empty. The progress dialog starts the
	 * lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	                    textView.setText(trackInfoTitle);
                	} else {
                		textView.setText(getString(R.string.track_has_no_title));
                	}
                }
                
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
    	    	textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                	if (headingView != null) {
	    				headingView.setVisibility(View.VISIBLE);
                	}
                	if (dividerView != null) {
	    				dividerView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
	                    textView.setText(trackInfoArtist);
	    				textView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (headingView != null) {
	    				headingView.setVisibility(View.GONE);
                	}
                	if (dividerView != null) {
	    				dividerView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
	                    textView.setVisibility(View.GONE);
                	}
                }
                
                headingView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
    	    	textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                	if (headingView != null) {
	    				headingView.setVisibility(View.VISIBLE);
                	}
                	if (dividerView != null) {
	    				dividerView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
	                    textView.setText(trackInfoAlbum);
	    				textView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (headingView != null) {
	    				headingView.setVisibility(View.GONE);
                	}
                	if (dividerView != null) {
	    				dividerView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
	                    textView.setVisibility(View.GONE);
                	}
                }                
                
                headingView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
    	    	textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                	if (headingView != null) {
	    				headingView.setVisibility(View.VISIBLE);
                	}
                	if (dividerView != null) {
	    				dividerView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
	                    textView.setText(trackInfoYear);
	    				textView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (headingView != null) {
	    				headingView.setVisibility(View.GONE);
                	}
                	if (dividerView != null) {
	    				dividerView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
	                    textView.setVisibility(View.GONE);
                	}
                }                
                
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
    	    	textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                	if (headingView != null) {
	    				headingView.setVisibility(View.VISIBLE);
                	}
                	if (dividerView != null) {
	    				dividerView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
	                    textView.setText(trackInfoShoutcast);
	    				textView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (headingView != null) {
	    				headingView.setVisibility(View.GONE);
                	}
                	if (dividerView != null) {
	    				dividerView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
	                    textView.setVisibility(View.GONE);
                	}
                }                
                
                headingView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
    	    	textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                	if (headingView != null) {
	    				headingView.setVisibility(View.VISIBLE);
                	}
                	if (dividerView != null) {
	    				dividerView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
	                    textView.setText(trackInfoDescription);
	    				textView.setVisibility(View.VISIBLE);
	    				
	    				// Restore the saved scroll position of the description.
	    				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    				// The scroll is posted so it runs after the dialog's layout; a scroll made
	    				// before layout would be lost.
	    				if (scrollView != null) {
	    					scrollView.post(new Runnable() {
	    						@Override
	    				        public final void run() {
	    				        	scrollView.scrollTo(0, trackInfoScrollY);
	    				        }
	    				    });
	    				}
                	}
                } else {
                	if (headingView != null) {
	    				headingView.setVisibility(View.GONE);
                	}
                	if (dividerView != null) {
	    				dividerView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
	                    textView.setVisibility(View.GONE);
                	}
                }                
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
        	// Live streams use StreamTrackInfoTask unless the stream is the last one that gave
        	// nothing. Other tracks read file tags, from an asset descriptor or from the remote
        	// uri.
        	final AudioItem item = pendingTrackItem;
        	if (item != null) {
    	    	if (item.type.isLiveStream()) {
    				if (differsFromLastBadHtml(item.uri)) {
    	    			pendingTrackItem = item;

    	    			StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305548TrackCallback(this, item));
    	    			trackInfoTask = remoteTask;
    	    			remoteTask.execute(new String[]{item.uri});
    	    		} else {
    	    			showTrackInfo(item, TrackMetadata.empty());
    	    		}
    	    	} else {
		    		pendingTrackItem = item;

		    		TrackInfoListener trackInfoListener = new TrackInfoListener() {
		        		@Override
		            	public final void onTrackInfo(final TrackInfo fileInfo) {
	                		// The listener may run off the main thread, so state is cleared here
	                		// and the dialog work is posted to the handler.
	                		trackInfoTask = null;
	                		pendingTrackItem = null;

	                		if (handler != null) {
	                			handler.post(new Runnable() {
	    	    					@Override
	    	    					public final void run() {
	                        			removeDialog(GETTING_TRACK_INFO_DIALOG);
	                        			
				    	    			if (fileInfo != null) {
				    	    				trackInfoTitle = fileInfo.title;
				    	    				trackInfoAlbum = fileInfo.album;
				    	    				trackInfoArtist = fileInfo.artist;
				    	    				trackInfoYear = fileInfo.year;
				    	    			} else {
				    	    				trackInfoTitle = item.title;
				    	    				trackInfoAlbum = "";
				    	    				trackInfoArtist = "";
				    	    				trackInfoYear = "";
				    	    			}
				    	    			trackInfoShoutcast = "";
				    	    			trackInfoDescription = item.description;
				    	    			trackInfoScrollY = 0;
				    	    			showingTrackInfo = true;
				    	    			showDialog(TRACK_INFO_DIALOG);
	    	    					}
	                			});
	                		}		                			
		            	}
		            };
	                
	    	    	if (item.isAsset()) {
	    	    		AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
	                	trackInfoTask = assetTask;
	    	    		
	    	    		try {
		    				String pathString = item.uri;
		    	    		// Assets are opened under the playlist folder. Example: folder "audio"
		    	    		// and uri "a.mp3" gives "audio/a.mp3"; an empty folder leaves the uri
		    	    		// as it is.
		    	    		String folder = playlist != null ? playlist.folder : null;
		    	    		if (folder != null && !"".equals(folder)) {
		    	    			pathString = folder + "/" + pathString;
		    	    		}

		    	    		assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathString)});
	    	    		} catch (IOException e) {
	    	    			e.printStackTrace();
                            trackInfoTask = null;
	    	    			pendingTrackItem = null;
	    	    			if (handler != null) {
	    	    				handler.post(new Runnable() {
	    	    					@Override
	    	    					public final void run() {
		                    			removeDialog(GETTING_TRACK_INFO_DIALOG);
		                    			
			                			Toast.makeText(Audio305548.this, 
                                            getString(R.string.no_track_info_for_track, item.title), 
			    	    			        Toast.LENGTH_LONG).show();
	    	    					}
	                			});
	    	    			}	
	    	    		}
	    	    	} else {
	    	    		RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(trackInfoListener);
	        			trackInfoTask = fileTask;
	        			fileTask.execute(new String[]{item.uri});
	    	    	}
		    	}		    		
        	} else {
    			// The dialog was shown with nothing pending, for example after a restore without a
    			// saved item, so it is removed and a toast is shown.
    			if (handler != null) {
    				handler.post(new Runnable() {
    					@Override
    					public final void run() {
        	        		removeDialog(GETTING_TRACK_INFO_DIALOG);

        	                Toast.makeText(Audio305548.this, 
    						        R.string.no_selected_track, 
    						        Toast.LENGTH_LONG).show();
    					}
    				});
    			}
        	}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
			    
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuId;
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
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
						break;
				}
	    	    		
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The request code is the sound group, 1 to 3, passed by setSoundWithPermission.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } 
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } 
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // Pending values are cleared after any result, whether granted or denied, so a later
        // result cannot reuse them.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }    

	@Override
	protected void onRestart() {
	    super.onRestart();
	    
	    // Ads refresh on restart only for an expandable playlist.
	    if (playlistExpandable) {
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
	
	/**
	 * Records that the instance is being retained for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The description scroll offset is read only while the info dialog is showing; otherwise the
	 * old offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
       	
	    if (pendingTrackItem != null) {
	    	outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Binds the audio service with a START intent and the cache service, both with
	 * BIND_AUTO_CREATE. Each receiver is registered only if onStop cleared it, so a start/stop
	 * pair registers it once.
	 */
	@Override
    protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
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
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.ERROR");
	        
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
	    // Until the service connects, this disables the seek bar, because isCurrentPlaylistPlaying
	    // needs the service.
	    setupSeekBar();
	} 

	/**
	 * Stores the pending request, then asks the user. OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult continues from there. Cancel or
	 * dismissal clears the pending values.
	 */
	private void requestWriteSettingsPermission(int permissionRequest,
			int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

       	showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
					@Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
							   	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							   	intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
							   	startActivityForResult(intent, 50);

                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                // Listener for when the dialog is cancelled
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
	}

	/**
	 * Saves an expandable playlist unless a save is already running, then undoes every binding and
	 * registration made in onStart.
	 */
	@Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Audio305548_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        if (cacheStatusTask != null) {
        	cacheStatusTask.cancel(true);
        	cacheStatusTask = null;
        }
        
        // The service is unbound even when only requested, since the pending connection is still
        // registered.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
                
        // View references are dropped, so they are looked up again and setupSeekBar refreshes the
        // title after restart.
        trackTitleView = null;
        seekBar = null;
    
		stopRefreshAnimation();
	}
	
	/**
	 * A background color of -1 leaves the control bar's background as it is. The title bar color
	 * goes to applyToolbarColors, where -1 means using the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int titlebarColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;

			LinearLayout indicatorLayout = (LinearLayout)findViewById(R.id.music_controls);
		    if (indicatorLayout != null) {
		    	indicatorLayout.setBackgroundColor(toolbarColor);
		    }
		}

		applyToolbarColors(titlebarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
    
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClick, DialogInterface.OnCancelListener cancelClick) {
	    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonClick)
            .setNegativeButton(android.R.string.cancel, buttonClick)
            .setOnCancelListener(cancelClick)
			.create()
			.show();
	}

    /**
     * Creates the adapter the first time and swaps the playlist after that, then scrolls to the
     * row saved by savePlaybackPosition (default 0).
     */
    private void refreshTrackList() {
    	if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
            	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305548));
            } else {
            	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.setPlaylist(playlist);
            	}
            }
            
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        	if (preferences != null) {
        		int layoutIndex = preferences.getInt("listIndex", 0);
        		
        		if (layoutManager != null) {
                	layoutManager.scrollToPosition(layoutIndex);
           	    }
        	}
        	
            // A service that is playing another playlist is not interrupted, and one paused on
            // this same playlist is left to resume; only a stopped service or one paused elsewhere
            // gets track 0.
            if (awaitingFirstSync && playlist != null && audioService != null) {
                boolean samePlaylist = 
        				playlist.isSameAs(audioService.getPlaylist());
        		
        		if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
            	}
                
                awaitingFirstSync = false;
            }
        }
    }

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playback state name
	 * and the current index. commit writes synchronously.
	 */
	private void savePlaybackPosition() {
        if (layoutManager != null) {
        	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (listIndex == -1) {
                listIndex = 0;
            }
            
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        	if (preferences != null) {
        		SharedPreferences.Editor editor = preferences.edit();
        		if (editor != null) {
	                editor.putInt("listIndex", listIndex);
            
	                if (playlist != null) {
	                    editor.putString("playerState", playlist.playbackState.name());
	                    editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
                
	                editor.commit();
        		}
        	}
        }
	}

	/**
	 * The local list is set and shuffled when turned on. The service list is reshuffled only when
	 * its order differs from ours, so a shared instance is not shuffled twice. The mode is stored
	 * under PLAYLIST_MODE for loadShuffleMode. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist localPlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !localPlaylist.hasSameOrder(playlist) : true) {
        	        localPlaylist.shuffle();    		
				}
            }
		}

        updateShuffleIndicator(mode);
    	
        SharedPreferences preferences = getSharedPreferences(
    			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
	            editor.putString("PLAYLIST_MODE", mode.name());
		        editor.commit();
    		}
    	}
    	
    	if (message != null) {
    		if (message.length() > 0) {
    			showToast(message);
    		}
    	}
	}

	/**
	 * SHUFFLE only recolors the indicator; the other cases also reset the icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = findViewById(R.id.indicator_shuffle);
    	if (indicatorView != null) {
	    	switch (mode) {
		    	case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
			    	indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    		break;
		    	case SHUFFLE:
			    	indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		    		break;
		    	default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
	    			indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			    	break;
	    	}
    	}
	}

	/**
	 * Updates the service, the local playlist and the indicator, then stores the mode under
	 * REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
	        audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
        	playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
    	
        SharedPreferences preferences = getSharedPreferences(
    			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
	            editor.putString("REPEAT_MODE", mode.name());
		        editor.commit();
    		}
    	}
    	
    	if (message != null) {
    		if (message.length() > 0) {
    			showToast(message);
    		}
    	}
	}
    
	/**
	 * One toast is reused, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null) {
    		if (message.length() > 0) {
        		if (toast == null) {
        	    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        		}
        		
        		if (toast != null) {
        			toast.setText(message);
        			toast.show();
        		}
    		}
    	}           
	}

	/**
	 * The manager reads the playlist from its static current slot, so it must be set before the
	 * SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.action.SAVE", null, 
				this, Audio305548_PlaylistManager.class);
		
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305548_playlist.json");
		
		Audio305548_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Looks the seek bar up on every call. It is enabled only while the service holds this
	 * playlist, with max equal to the track duration. Duration -1 shows "0:00" total. The progress
	 * poll starts only while playing.
	 */
	private void setupSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
    			seekBar.setEnabled(true);
    			
    			if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
		    	
			    	// A null title view means the title has not been set since playTrack or
			    	// onStop, so the service's now-playing text is shown.
			    	if (trackTitleView == null) {
				        setTrackTitle(audioService.getNowPlayingText());
			    	}

	    			int seekPosition = audioService.getPosition();
	    			if (seekPosition != -1) {
		    			seekBar.setProgress(seekPosition);
	                    Audio305548.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
	    			} else {
		    			seekBar.setProgress(0);
	                    Audio305548.this.setCurrentTimeText("0:00");
	    			}
			    	
	                int maxPosition = audioService.getDuration();
	    			if (maxPosition != -1) {
		    			Audio305548.this.setTotalTimeText(TimeFormatter.format(maxPosition));
	    			} else {
		    			Audio305548.this.setTotalTimeText("0:00");
	    			}
			    
			    	if (audioService.isPlaying()) {
			    		seekBar.postDelayed(progressUpdater, 1000L);
			    	}
				} else {
					seekBar.setProgress(0);
				}

			    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
			    	// Only user drags seek, and only on the service's current playlist; the time
			    	// text follows the drag either way.
			    	@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					    if (fromUser && audioService != null) {
					    	if (isCurrentPlaylistPlaying()) {
					    		audioService.seekTo(progress);
					    	}
                            Audio305548.this.setCurrentTimeText(TimeFormatter.format(progress));
					    }
				    }
	
			    	@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
				    }
	
				    @Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
				    }
			    });
			    
			    updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
    
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = findViewById(R.id.indicator_repeat);
	    if (indicatorView != null) {
	    	switch (mode) {
		    	case OFF:
		    		indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
			    	indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    		break;
		    	// ONE_TRACK switches to the repeat-one icon; OFF uses the plain icon in the
		    	// inactive color.
		    	case ONE_TRACK:
		    		indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
			    	indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		    		break;
		    	case ALL_TRACKS:
		    		indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
			    	indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			    	indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		    		break;
		    	default:
		    		indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
	    			indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			    	break;
	    	}
    	}
	}
	
	/**
	 * The local index is set first so the row highlights. The item comes from the adapter, and
	 * play needs the service. The play intent carries the index, and it is also used to bind when
	 * not yet bound.
	 */
	private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
	        audioService.startIndex = 0;

            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio305548.this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view makes setupSeekBar fetch the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }
    
	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	
	/**
	 * statusText is recorded even when the view is missing, so the title can be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * True for any service state, stopped included, as long as the service holds a playlist that
	 * isSameAs this one.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && 
	        playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone
	 * radio.
	 */
	private boolean hasTelephony() {
	    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Accepts only the ringtone, notification and alarm types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String result;

        switch (soundType) {
	    	case RingtoneManager.TYPE_RINGTONE:
	    		result = getString(R.string.ringtone);
		        break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		result = getString(R.string.notification_sound);
		        break;
	    	case RingtoneManager.TYPE_ALARM:
		        result = getString(R.string.alarm_sound);
		        break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
       }

       return result;
	}
	
	/**
	 * Needs external-storage write access. The permission request code is the sound group, so
	 * onRequestPermissionsResult can map it back. When the system advises, an explanation comes
	 * first. With access already granted, the sound is set now and the pending values are cleared.
	 */
	private void setSoundWithPermission(int permissionRequestType, int itemIndex) {
       pendingPermissionRequest = permissionRequestType;
       pendingTrackIndex = itemIndex;

       if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) {

           // Should we show an explanation?
           if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                   Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               showPermissionDialog(getString(R.string.file_save_permission_request),
                       new DialogInterface.OnClickListener() {
						   @Override
                           public final void onClick(DialogInterface dialog, int which) {
                               switch (which) {
                                   case Dialog.BUTTON_POSITIVE:
                                       ActivityCompat.requestPermissions(
                                               Audio305548.this,
                                               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                               pendingPermissionRequest);

                                       break;
                                   case Dialog.BUTTON_NEGATIVE:
                                   default:
                                       pendingPermissionRequest = -1;
                                       pendingTrackIndex = -1;
                                       break;
                               }
                           }
                       },
                       // Listener for when the dialog is cancelled
                       new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialog) {
                               pendingPermissionRequest = -1;
                               pendingTrackIndex = -1;
                           }
                       });
           } else {
               ActivityCompat.requestPermissions(this,
                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                       permissionRequestType);
           }
       } else {
            switch (permissionRequestType) {
                case 1:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
       }
	}
	
    /**
     * Needs mounted external storage, a valid index, a non-live track and, for ringtones, a phone
     * radio. It then passes the item, folder and type to SetRingtoneService, and each failing
     * check shows its own toast.
     */
    private void setTrackAsSound(int position, int soundType) {
    	 String state = Environment.getExternalStorageState();
         if (Environment.MEDIA_MOUNTED.equals(state)) {
			 if (playlist != null) {
				 AudioItem item = playlist.isValidIndex(position) ?
						 playlist.getItem(position) : null;

				 if (item != null) {
					 if (item.type.isLiveStream()) {
						 Toast.makeText(Audio305548.this,
							 getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							 Toast.LENGTH_LONG).show();
					 } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						 Toast.makeText(Audio305548.this,
							 R.string.unable_to_set_ringtone_on_wifi,
							 Toast.LENGTH_LONG).show();
					 } else {
						 Intent intent = new Intent(Audio305548.this, SetRingtoneService.class);
						 intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
						 intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						 intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
						 startService(intent);
					 }
				} else {
					Toast.makeText(Audio305548.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			 } else {
				 Toast.makeText(Audio305548.this,
					 R.string.error_no_playlist,
					 Toast.LENGTH_LONG).show();
			 }
         } else {
             Toast.makeText(Audio305548.this,
                 getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                 Toast.LENGTH_LONG).show();
         }
    }
	
	/**
	 * The stored name defaults to OFF. Enum.valueOf returns a constant or throws, so the fallbacks
	 * below run only when preferences is null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        
        SharedPreferences preferences = getSharedPreferences(
    			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
    	if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", 
                	    Playlist.RepeatMode.OFF.name()));
    	}
    	
        if (result == null) {
        	if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        
		return result;
	}
	
	/**
	 * Same lookup as loadRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        
        SharedPreferences preferences = getSharedPreferences(
    			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
    	if (preferences != null) {
            result = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", 
                	    Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}
    	
        if (result == null) {
        	if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
		return result;
	}
	
	// Starts the refresh animation now, or once the menu item exists.
	private void startRefreshAnimation() {
	    // progressPending is saved with the instance state, so an animation asked for before
	    // recreation still starts.
	    if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		    progressPending = false;
	    } else {
	        progressPending = true;
	    }
	}

	/**
	 * Gives the manager an empty playlist carrying this screen's id, modes and owner, plus the
	 * resource ids it expands from. The manager saves to the JSON file afterwards and answers with
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio305548_PlaylistManager.class);
		
        Playlist.PlaylistExpander playlistExpander = 
    			new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio305548/playlist_788346_504518_305548";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = loadShuffleMode();
		playlistExpander.repeatMode = loadRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		
		Audio305548_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305548_track_files);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305548_track_titles);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 				
				R.array.Audio305548_track_descriptions);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305548_track_types);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305548_playlist.json");
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
        
        startRefreshAnimation();
	}

	/**
	 * The pending flag is cleared even with no menu item, so a later menu creation does not
	 * restart the animation.
	 */
	void stopRefreshAnimation() {
	    if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	
	    progressPending = false;	
    }
}
