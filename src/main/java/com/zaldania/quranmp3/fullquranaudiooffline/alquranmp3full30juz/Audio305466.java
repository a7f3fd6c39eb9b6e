/*
 * Plays one fixed list of audio tracks through a bound AudioService and shows its controls, track
 * list, seek bar and track-info dialogs, while AudioCacheService tracks which tracks are
 * downloaded. onCreate either builds the playlist straight from resource arrays or asks
 * Audio305466_PlaylistManager to load or expand it; the manager answers with broadcasts that
 * PlaylistManagerReceiver turns into currentPlaylist, the service's playlist and the list adapter.
 * onStart binds both services and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so every service-dependent path checks for a null service. Shuffle
 * and repeat modes live in a shared preferences file and are re-read on each query, and the
 * ringtone, notification and alarm actions run through a chain of write-settings and storage
 * permission steps held in pendingRequestCode and pendingTrackIndex.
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

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioService.PlaybackState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.CacheItem.CacheState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.RepeatMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as both PlaylistAdapter listeners, so row
 * taps arrive in onItemClick and row context menus in onCreateTrackContextMenu.
 */
public class Audio305466 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.OnTrackContextMenuListener {
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the two
	 * values must stay distinct.
	 */
	private static final int DIALOG_TYPE_TRACK_INFO = 2;
	private static final int DIALOG_TYPE_PROGRESS = 3;

	/**
	 * Codes 1 to 3 are both permission request codes and the pendingRequestCode that later picks
	 * the sound type in setAsSound and onRequestPermissionsResult, so each must map to exactly one
	 * sound type.
	 */
	private static final int ringtonePermissionRequestCode = 1;
	private static final int notificationPermissionRequestCode = 2;
	private static final int alarmPermissionRequestCode = 3;
	/**
	 * Request code for the system write-settings screen, read back in onActivityResult; it must
	 * not equal any of the sound request codes above.
	 */
	private static final int miscellaneousPermissionRequestCode = 50;

	/**
	 * -1 means not yet resolved; onCreate replaces it through ColorResolver only while it is still
	 * -1.
	 */
	int themeColor = -1;

	private static ParentChecker parentChecker = new ParentChecker();
	private static boolean enabled = true;

	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a stop clears the
	 * title.
	 */
	private String statusText;
	
	private AudioService audioService;
	
	/**
	 * Set to true in onStart as soon as bindService is called, before the connection arrives, and
	 * back to false on disconnect or in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStateUpdateTask cacheTask;
	
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for the progress dialog; it is saved in
	 * onSaveInstanceState so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Live stream URL whose metadata fetch last came back empty; isNewFailure compares against it
	 * so the same stream is not fetched again. It is written from a handler post and read when
	 * preparing the dialog.
	 */
	volatile String lastFailedUrl = null;
	
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start (no saved state); whichever of refreshList or onServiceConnected
	 * first has both a playlist and a service clears it after the initial playback check.
	 */
	private boolean needsInitialLoad;
	private boolean retainingInstance;
	
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean refreshStarted;
	/**
	 * Whether the options menu keeps its refresh item; true only when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	
	private Playlist currentPlaylist;
	
	private int lastRotation = -1;
	private boolean blinkOn = false;
	
	private CacheLoader cacheLoader;
	/**
	 * -1 in both fields means no sound-setting choice is pending; they carry the chosen request
	 * code and track across the permission dialogs and the settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	boolean showingTrackInfo;
	
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
	 * call already made, so onStart and playTrack do not bind twice before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Placeholder tint used until applyColors computes the theme-based active and inactive colors.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created when the activity is constructed, so posts run on the main thread; showTrackInfo and
	 * onPrepareDialog use it to move dialog work there.
	 */
	private final Handler handler = new Handler();
	private Toast toast = null;
	
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * Connection to AudioService; on connect it syncs the service's playlist with currentPlaylist
     * and may start the first track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
        	// The binder holds a reference to the service instance, which get() returns; the
        	// activity then calls the service directly rather than only through intents.
        	audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
        	
        	serviceBound = true;
        	
        	// Now that the service is known the seek bar can be enabled and filled with its
        	// position and duration.
        	updateSeekBar();
        	
        	// A service already paused when the activity binds makes the current time blink as it
        	// would after a live pause.
        	if(audioService.getState() == PlaybackState.Paused)
        	{
        		startBlinking();
        	}

    		// Keeps one playlist between activity and service: if the service holds this same
    		// playlist, the activity adopts the service's object; if it holds nothing, the service
    		// gets the activity's.
    		if(currentPlaylist != null && audioService != null)
    		{
    			Playlist playlist = audioService.getPlaylist();

    			if(playlist != null && playlist.size() != 0)
    			{
    				// Adopting the service's instance keeps one object for both, so current index,
    				// order and playback state read the same from each side.
    				if(currentPlaylist.isSameAs(playlist))
    				{
    					// The service already holds this playlist.

    					currentPlaylist = playlist;
    					// Resetting startIndex and turning autoplay off keeps the sync itself from
    					// starting playback.
    					audioService.startIndex = 0;
    					audioService.setAutoPlay(false);

						// The adapter, if already created, must show the adopted instance so row
						// states follow the service's index.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(playlist);
						}
    				}
    			}
    			else
    			{
    				// There is no playlist (or an empty playlist).

    				audioService.setPlaylist(currentPlaylist);

    				audioService.startIndex = 0;
    				audioService.setAutoPlay(false);
    			}

    			// needsInitialLoad is true only on a fresh start (no saved state). Clearing it
    			// after one playTrack keeps later rebinds and rotations from restarting track 0.
    			// refreshList clears the same flag, so whichever of the two first has both a
    			// playlist and a service does the initial play.
    			// As in refreshList, a service playing or paused on this same playlist is left alone.
    			if(needsInitialLoad)
    			{
    				// A service playing or paused on a different playlist is switched to track 0
    				// here; one already on this same playlist keeps its state.
    				if(audioService.isStopped() || !currentPlaylist.isSameAs(audioService.getPlaylist()))
    				{
    					playTrack(0);
    				}
    				
    				needsInitialLoad = false;
    			}
    		}

    		// Icons reflect the stored preferences, which are read again rather than taken from
    		// the service.
    		updateShuffleIcon(getShuffleMode());
    		
    		updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // later calls still reach that instance.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, which reports and changes the download state of tracks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
        	cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
        	cacheBound = true;
        	// Points the cache service at the cache index file of this activity, so its items are
        	// the ones looked up by uri in this class.
        	cacheService.switchCache("Audio305466_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	cacheService = null;
        	// cacheLoader is dropped with the service.
        	cacheLoader = null;
        }
    };
    
    /**
     * Reflects AudioService broadcasts in the controls, the title and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	
    	@Override
        public final void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		// Broadcasts about another playlist in the service are ignored entirely, so this
    		// activity's controls show only its own playlist's playback.
    		if(isPlayingThisPlaylist())
    		{
				if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					
					// valueOf needs the extra to hold a PlaybackState constant name; an unknown
					// name throws IllegalArgumentException and a missing extra throws
					// NullPointerException.
					switch(AudioService.PlaybackState.valueOf(stateName))
					{
						case Stopped:
						{
							resetSeekBar();
							
	    					updatePlayButtons(false);
	    	            	
	    					stopBlinking();

	    	            	// On stop, the title is cleared unless it already shows the no_track
	    	            	// text, which is kept.
	    	            	if(statusText != null)
	    	            	{	
	    	            		if(!statusText.equals(getString(R.string.no_track)))
	    	            		{
	    	            			setTrackTitle("");
	    	            		}
	    	            	}
							
							break;
						}
						case Preparing:
						{
	            			// The title switches to the service's now-playing text as soon as a
	            			// track begins preparing.
	            			if(audioService != null)
	            			{
	            				setTrackTitle(audioService.getNowPlayingText());
	            			}
	            			
	    					updatePlayButtons(true);
	    	            	
							stopBlinking();
	    	            	
	    	            	// A new track starts the seek bar and current time at zero before
	    	            	// duration is known.
	    	            	if(seekBar != null)
	    	            	{
	    	            		seekBar.setProgress(0);
	    	            	}
	    	            	
			            	setCurrentTime("0:00");

			            	break;
						}
						case Playing:
						{
	        	        	// updateSeekBar reads the new duration and position and restarts the
	        	        	// once-per-second progress updater.
	        	        	updateSeekBar();
	        				
	        				updatePlayButtons(true);
							
							stopBlinking();

							break;
						}
						case Paused:
						{
	            			updatePlayButtons(false);
	    					
							// Blink the current time while paused.
	    					
							startBlinking();

							break;
						}
						default:
						{
							break;
						}
					}

					// Refreshes every row so each row's playing, paused or stopped marker follows
					// the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// The service reports the new position as an int extra, defaulting to 0;
						// the same value sets the seek bar and the formatted time.
						int newProgress = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(newProgress);
						
						setCurrentTime(TimeFormatter.format(newProgress));
					}
				}
				else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track string; non-empty text while the service is
					// stopped becomes empty unless the title already reads no_track.
					if(text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else if(audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null)
					{
						if(!statusText.equals(getString(R.string.no_track)))
						{
							// Clear the now playing text.
							text = "";
						}
					}

					setTrackTitle(text);
				}
				else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action))
				{
					// No action on track changes.
				}
				else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action))
				{
					// A null error message leaves the title unchanged.
					String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");

					if(text != null)
					{
						setTrackTitle(text);
					}
				}
    		}
    	}
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService started in setAsSound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

    	@Override
        public final void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
			if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Successfully set ringtone
			}
			else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action))
			{
	    		// An error occurred setting the ringtone.
			}
        }
    }

	/**
	 * Handles results of the playlist manager service started by expandPlaylist, savePlaylist and
	 * onCreate.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The full playlist has been loaded from disk.

				boolean autoPlay = true;

				// && binds tighter than ||, so the flag is false only with no service, or with a
				// service holding a non-null playlist that differs from this one; a service with
				// no playlist keeps it true.
				if(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist))
				{
					// No service, or the service is playing a different playlist.

					autoPlay = false;
				}
				
				// The modes are read before currentPlaylist is replaced so the user's stored
				// choices are copied onto the newly loaded playlist.
				RepeatMode repeatMode = getRepeatMode();
				
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over the loaded playlist through its static slot instead of
				// the intent.
				Playlist newPlaylist = Audio305466_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					currentPlaylist = newPlaylist;
					
					currentPlaylist.repeatMode = repeatMode;
					
					currentPlaylist.shuffleMode = shuffleMode;
					
					// Gives the service the new instance while keeping its current track when the
					// service is on this playlist.
					updateServicePlaylist(currentPlaylist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					
					updateRepeatIcon(getRepeatMode());
					
					// Writes the loaded playlist straight back through the manager, with the
					// current modes applied.
					savePlaylist();
					
					// Here the flag only hands the playlist to the service again and resets
					// startIndex; nothing in this branch starts playback.
					if(autoPlay)
					{
						audioService.setPlaylist(currentPlaylist);
						
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// After rebuilding, a paused service on this playlist restarts the time
					// blinking, which refreshList and updateSeekBar do not do.
					if(audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The full playlist cannot be loaded from disk, so expand it.

				expandPlaylist();
			}
			else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The playlist has been expanded. Load the latest playlist
				// but keep the RepeatMode and the ShuffleMode that the user
				// already set.

				boolean autoPlay = true;

				// Same playlist hand-over as in the loaded case, except that the result is not
				// saved here, since expandPlaylist already asks the manager to save after
				// expanding.
				if(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist))
				{
					// No service, or the service is playing a different playlist.

					autoPlay = false;
				}
				
				RepeatMode repeatMode = getRepeatMode();
				
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio305466_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					currentPlaylist = newPlaylist;

					currentPlaylist.repeatMode = repeatMode;

					currentPlaylist.shuffleMode = shuffleMode;
					
					updateServicePlaylist(currentPlaylist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					
					updateRepeatIcon(getRepeatMode());
					
					if(autoPlay)
					{
						audioService.setPlaylist(currentPlaylist);
						
						audioService.startIndex = 0;
					}
				}

				// The refresh spinner shown by expandPlaylist stops on expansion, whether or not a
				// playlist came back.
				hideRefreshItem();
			}
			else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// The playlist has been saved.
			}
			else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.ERROR".equals(action))
			{
                // Only ERROR_EXPANDING is acted on, ending the spinner; valueOf throws if the
                // extra holds a name outside PlaylistStatus.
                final String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if(status != null)
                {
					switch(PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							break;
						}
						default:
						{
							break;
						}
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

	/**
	 * Background pass that reconciles cache entries with the files on disk and the service's
	 * playback state; the caller must set activity before execute. Returns a Boolean telling
	 * onPostExecute whether any row needs redrawing.
	 */
	final class CacheStateUpdateTask extends AsyncTask<Object, Object, Object> {
		Audio305466 activity;

		@Override
		protected final Object doInBackground(Object... args) {
			boolean updateUI = false;
			
			// Nothing is checked until both a playlist and the cache service exist; the result
			// then stays false.
			if(activity.currentPlaylist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CachePreferences.isCacheEnabled();

				boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
				
				if(activity.audioService != null)
				{	
					// Only when the service holds this playlist can a row be its current item;
					// otherwise the empty item is used to compare against.
					boolean samePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					
					AudioItem nowPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int numTracks = activity.currentPlaylist.size();
					// The loop checks isCancelled each turn, so cancelling from onStop ends the
					// scan early.
					for(int i = 0; i < numTracks && !isCancelled(); ++i)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							
							boolean isItemCurrent = item.isSameAs(nowPlaying);
							
							if(activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								
								// A complete item is downgraded when caching is off or its file is
								// gone, for example a file deleted outside the app.
								if(cacheItem.complete)
								{
									if(cacheEnabled && activity.hasCachedFile(url))
									{
										// Caching for this item is valid.
									}
									else
									{
										// The cached file is gone, so the item is no longer complete.
										
										activity.cacheService.setItemComplete(url, false);
										
										updateUI = true;
									}
								}
								
								CacheState state = cacheItem.state;
								
								// With auto-download on, entries left QUEUED are sent to download
								// again, skipping items that cannot be cached and live streams.
								if(downloadQueued && state == CacheState.QUEUED)
								{
									// Restart a queued download.
									
									if(item.isCacheable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadItem(item.uri, 
																		   false, 
																		   false);
									}
								}
								else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isItemCurrent))
								{
									// It says it's playing (or streaming) but it's
									// not the current item of this playlist. Make sure
									// that it indicates stopped.
									
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									
									updateUI = true;
								}
							}
							
							// The service's current item then gets STREAMING, PLAYING or PAUSED
							// from the service; a stopped service leaves its status unchanged.
							if(samePlaylist && isItemCurrent)
							{
								if(activity.audioService.isPlaying())
								{
	    							if(activity.audioService.isStreaming())
	    							{
	    								activity.cacheService.setItemStatus(url, 
	    																	CacheItem.CacheState.STREAMING);
	    								
	    								updateUI = true;
	    							}
	    							else
	    							{
	    								activity.cacheService.setItemStatus(url, 
	    																	CacheItem.CacheState.PLAYING);
	    								
	    								updateUI = true;
	    							}
					            }
					            else if(activity.audioService.isPaused())
					            {
					            	activity.cacheService.setItemStatus(url, 
					            										CacheItem.CacheState.PAUSED);
					            	
					            	updateUI = true;
					            }
							}
						}
					}
				}
				else
				{
					// audioService is null, but cacheService is loaded.
					
					int numTracks = activity.currentPlaylist.size();
					for(int i = 0; i < numTracks && !isCancelled(); ++i)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if(item != null)
						{
							String url = item.uri;

        					if(activity.cacheService.containsItem(url))
        					{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								
								if(cacheItem.complete)
								{
									if(cacheEnabled && activity.hasCachedFile(url))
									{
										// Caching for this item is valid.
									}
									else
									{
										// The cached file is gone, so the item is no longer complete.
										
										activity.cacheService.setItemComplete(url, false);
										
										updateUI = true;
									}
								}
        					}
						}
					}
				}
			}
			
			// The flag is boxed so it passes through the Object result type.
			return new Boolean(updateUI);
		}
		
		@Override
		protected final void onCancelled () {
			
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			boolean updateUI = ((Boolean)result).booleanValue();
			
			// A cancelled task or one that changed nothing leaves the list alone.
			if(!isCancelled() && updateUI)
			{
				if(activity.recyclerView != null)
				{	
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * One toast is created lazily and reused, so a new message replaces the one on screen rather
	 * than queueing after it.
	 */
	private Toast toast()
	{
		if(toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		return toast;
	}

	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if(message != null && message.length() > 0)
		{
			Toast toast = toast();
			if(toast != null)
			{
				toast.setText(message);

				toast.show();
			}
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager service and shows the refresh
	 * spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist()
	{
		// Start the playlist manager to expand the playlist.

		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio305466_PlaylistManager.class);
		
		// A playlist with only id, source, modes and owner is published through the manager's
		// static slot before the service starts, so the manager sees it when handling EXPAND.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio305466/playlist_788346_504518_305466";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		Audio305466_PlaylistManager.setCurrentPlaylist(expander.build());

		// The manager receives the four parallel array resource ids (files, titles, descriptions,
		// types) and reads the tracks itself.
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305466_track_files);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305466_track_titles);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305466_track_descriptions);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305466_track_types);
		
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305466_playlist.json");
		// Asks the manager to write the expanded playlist to the named JSON file, the same file
		// LOAD reads in onCreate.
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshItem();
	}

	/**
	 * Shows currentPlaylist in the list, scrolls to the saved position and may start the first
	 * track on a fresh start.
	 */
	private void refreshList()
	{
		if(recyclerView != null)
		{
			// The adapter is created once; later calls only swap its playlist so the list keeps
			// its scroll state and view holders.
			if(recyclerView.getAdapter() == null)
			{
				// Create a new PlaylistAdapter.

				PlaylistAdapter adapter = 
				new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio305466);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				// Update the existing PlaylistAdapter.
				
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(currentPlaylist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				// listIndex is written by saveListPosition in onPause; 0 when never saved.
				int index = prefs.getInt("listIndex", 0);
				
				if(layoutManager != null)
				{
			        layoutManager.scrollToPosition(index);
				}
			}

			// Unlike onServiceConnected, a service playing a different playlist is left playing
			// here; track 0 starts only when the service is stopped or paused on another playlist.
			if(needsInitialLoad && currentPlaylist != null && audioService != null)
			{
				boolean currentPlaylistSameAsServicePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				
				// Start playback if the service is stopped, or if
				// the playback is paused and the playlist is different.
				
				if(
					(audioService.isStopped())
					||
					(audioService.isPaused() && !currentPlaylistSameAsServicePlaylist)
				  )
				{
					playTrack(0);
				}
				
				needsInitialLoad = false;
			}
		}
	}
	
	/**
	 * Publishes currentPlaylist in the manager's static slot before starting SAVE, so the manager
	 * writes this instance.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.action.SAVE", null, this, Audio305466_PlaylistManager.class);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305466_playlist.json");
		
		Audio305466_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Hands newPlaylist to the service, and when the service is on an equivalent playlist, points
	 * newPlaylist at the track the service is on and copies its playback state.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				// Playlist.prepare runs before matches is called on the service's playlist.
				Playlist.prepare();
				
				// When the service playlist no longer matches currentPlaylist, the new one is
				// taken only if it is the same playlist; otherwise the service is left untouched
				// and the method returns.
				if(!servicePlaylist.matches(currentPlaylist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Lock the new playlist onto the track the service is playing.
					
					int i = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise the item is looked up in the new list by identity,
					// then by uri. Example: service at index 5 whose item moved to index 7 in the
					// new list gives i = 7.
					if(i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem()))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();
						if(nowPlaying != null)
						{
							i = newPlaylist.indexOf(nowPlaying);
							if(i == -1)
							{
								i = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						}
						else
						{
							i = -1;
						}
					}
					
					// An index of -1 or out of range leaves the new playlist's own current index
					// as it was.
					if(newPlaylist.isValidIndex(i))
					{
						newPlaylist.setCurrentIndex(i);
					}
				}

				// Copy the playback state of the service to the new playlist.

				newPlaylist.playbackState = audioService.getState();
			}
			
			// Reached also when the service has no playlist, so a service without one always
			// receives the new playlist.
			audioService.setPlaylist(newPlaylist);
			
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Builds the lowercase event name "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
    
	/**
	 * True only when a service is bound, a playlist exists and the service holds the same
	 * playlist; most control paths branch on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Null or empty URLs, or no cache service, count as not cached; otherwise the cache service
	 * maps the URL to a file path that must exist.
	 */
	private boolean hasCachedFile(String url)
	{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Reads the stored shuffle mode; the playlist, the service and finally SEQUENTIAL are
	 * fallbacks used only if the stored value comes back null.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			String s = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

			// valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
			// name.
			shuffleMode = ShuffleMode.valueOf(s);
		}

		if(shuffleMode == null)
		{
			// Fall back to the playlist, then to the service.

			if(currentPlaylist != null)
			{
				shuffleMode = currentPlaylist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode under REPEAT_MODE, with OFF as default and
	 * last fallback.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			String s = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

			repeatMode = RepeatMode.valueOf(s);
		}

		if(repeatMode == null)
		{
			// Fall back to the playlist, then to the service.

			if(currentPlaylist != null)
			{
				repeatMode = currentPlaylist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * On API 23 and above the system write-settings grant is checked; older versions treat it as
	 * granted.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * First step of the sound-setting chain when write-settings is not granted: records the choice
	 * and, on OK, opens the system screen for this package; onActivityResult then resumes with
	 * requestRingtonePermission.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
						startActivityForResult(intent, miscellaneousPermissionRequestCode);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						// Any answer other than OK, or cancelling the dialog, drops the pending
						// choice.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;

						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;

						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A device with no phone radio reports PHONE_TYPE_NONE; setAsSound and the context menu allow
	 * ringtones only when this is true.
	 */
	private boolean isCellular()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// Without a telephony manager, assume the device has a phone.

		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Null URLs are never new failures, so a live stream without a URL is never fetched.
	 */
	private boolean isNewFailure(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Second step of the chain: makes sure external storage may be written, then sets the sound at
	 * once, or defers to onRequestPermissionsResult, which gets the same request code.
	 */
	private void requestRingtonePermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Ringtone files are placed on external storage.

		if(writeStoragePermission != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, the user is asked first; OK then requests
			// the permission with the request code stored above.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio305466.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// With storage already granted the request code picks the sound type directly, for
			// example 2 gives TYPE_NOTIFICATION; any other code does nothing.
			switch(requestCode)
			{
				case ringtonePermissionRequestCode:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case notificationPermissionRequestCode:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case alarmPermissionRequestCode:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}

			// The pending choice is consumed here, since no later callback will use it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps a RingtoneManager sound type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	/**
	 * Starts SetRingtoneService for one track after checks in order: storage mounted, playlist
	 * present, index valid, not a live stream, and for ringtones a phone-capable device; each
	 * failure shows its own toast.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(currentPlaylist != null)
			{
				AudioItem selectedItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
				if(selectedItem != null)
				{
					if(selectedItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Notification and alarm sounds work on any device, ringtones only on
						// phone devices. Example: a device reporting PHONE_TYPE_NONE with
						// TYPE_ALARM starts the service, with TYPE_RINGTONE shows
						// unable_to_set_ringtone_on_wifi.
						if(isCellular() || soundType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", selectedItem);
							// The playlist folder goes with the item so the service can locate the
							// track's file.
							serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(serviceIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to both playlists, updates the icon, stores it under PLAYLIST_MODE and
	 * shows the message if one is given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if(currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;

			if(shuffleMode == ShuffleMode.SHUFFLE)
			{
				// Turning shuffle on reorders the playlist at once; turning it off only changes
				// the mode field here.
				currentPlaylist.shuffle();
			}
		}

		// Apply the new shuffle mode to the service playlist too.

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// The service playlist is shuffled only if its order differs from the activity's; when
			// both are one object (as after onServiceConnected adopts it) it is not shuffled a
			// second time.
			if(shuffleMode == ShuffleMode.SHUFFLE &&
				(currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Remember the shuffle mode for the next time the playlist loads.

		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());

				// commit writes synchronously, so a getShuffleMode call right after reads the new
				// value.
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same as setShuffleMode for the repeat mode, except the service is told through setRepeatMode
	 * and nothing is reordered.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(currentPlaylist != null)
		{
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Remember the repeat mode for the next time the playlist loads.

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

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Expands the refresh item's action view, or if the menu does not exist yet sets
	 * refreshStarted so onCreateOptionsMenu shows it.
	 */
	private void showRefreshItem()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			
			refreshStarted = false;
		}
		else
		{
			// The refresh item is not available yet; show it
			// once onCreateOptionsMenu runs.

			refreshStarted = true;
		}
	}
	
	/**
	 * Collapses the refresh action and clears any deferred request, so a menu created later does
	 * not show it.
	 */
	void hideRefreshItem()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshStarted = false;
	}
	
	/**
	 * Re-finds the seek bar on each call because onStop clears it, then fills it from the service
	 * and restarts progress polling while playing; with another playlist in the service, or no
	 * service, the bar is disabled.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.hasTrack())
				{
					// The bar's range is the track duration as returned by the service, so
					// progress values map straight onto service positions.
					seekBar.setMax(audioService.getDuration());
					
					// titleView is null after playTrack or onStop; the now-playing text is then
					// set again through setTrackTitle, which also finds the view.
					if(titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					// -1 from the service is treated as no position yet and shown as 0:00.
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
					
					int duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					if(audioService.isPlaying())
					{
						// Starts the once-per-second poll; progressUpdater keeps posting itself
						// only while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Reset position of seek bar.
					
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist; the
						// time label follows the thumb in either case.
						if(fromUser)
						{
							if(audioService != null)
							{
								if(isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
									
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
	
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						
					}
	
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						
					}
				});
				
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Zeros the bar and time label on stop without querying the service.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	/**
	 * Shows exactly one of play and pause; pause appears only while playing this playlist, so
	 * another playlist's playback shows play.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * SEQUENTIAL and unknown modes set the plain icon with the inactive tint; SHUFFLE only changes
	 * the tint to active and keeps the current drawable.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
		{
			switch(shuffleMode)
			{
				default:
				case SEQUENTIAL:
				{
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable
	 * with the active tint, OFF and unknown the inactive tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if(repeat != null)
		{
			switch(repeatMode)
			{
				case OFF:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Computes activeColor and inactiveColor and tints the controls; -1 means take the primary
	 * color of the toolbar theme, leaving activeColor unchanged if that theme cannot be resolved.
	 */
	private void applyColors(int color)
	{
		if(color == -1)
		{
			// Use the color of the toolbar theme.
			
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = color;
		}
		
		// inactiveColor starts equal to activeColor and becomes the theme's secondary color for it
		// when the toolbar theme resolves.
		inactiveColor = activeColor;
		
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	if(themeId != 0)
		{
        	inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView title = (TextView)findViewById(R.id.track_title);
		if(title != null)
		{
			title.setTextColor(activeColor);
		}
		
		TextView time = (TextView)findViewById(R.id.time_current);
		if(time != null)
		{
			time.setTextColor(activeColor);
		}
		
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if(prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView)findViewById(R.id.next);
		if(next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// later switch them to active per mode.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}
	
	/**
	 * Polls the service position once a second and reschedules itself only while the service is
	 * playing, so pausing or stopping ends the loop until updateSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					
					if(position != -1)
					{
						seekBar.setProgress(position);

						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);

						setCurrentTime("0:00");
					}
					
					if(audioService.isPlaying())
					{
						// Keep updating only while playing.
						
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
    /**
     * Each tick shows or hides the current-time label and flips blinkOn, so while paused the label
     * alternates visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null)
            {
            	if(blinkOn == true)
		        {
            		currentTimeView.setVisibility(View.VISIBLE);
		        }
		        else
		        {
		        	currentTimeView.setVisibility(View.INVISIBLE);
		        }
		        
		        blinkOn = !blinkOn;
            }
        }
    });

	/**
	 * Starts the blink timer; stopBlinking later forces the label visible.
	 */
	private void startBlinking()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// Without a time view nothing is stopped, since there is no label to restore to visible.
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private TextView currentTimeView;
	/**
	 * The time view is looked up once and cached until onStop sets related fields again.
	 */
	private void setCurrentTime(String s)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if(currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}
	
	private TextView totalTimeView;
	private void setTotalTime(String s)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * statusText is updated even when no title view exists, so saved state and stop handling still
	 * see the latest text.
	 */
	private void setTrackTitle(String s)
	{
		statusText = s;
		
		if(titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if(titleView != null)
		{
			titleView.setText(s);
		}
	}

	/**
	 * Selects index in the playlist, hands the playlist to the service and sends a play intent for
	 * that index; needs the list adapter, since the item is read from it, and a service.
	 */
	private void playTrack(int index)
	{
		if(currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
		if(selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// startService keeps the service running beyond the binding, so playback survives this
			// activity unbinding in onStop.
			Intent intent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());

			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing titleView makes the next updateSeekBar refresh the title with the new
			// now-playing text.
			titleView = null;

			// When not yet bound, the same intent is used to bind and onServiceConnected updates
			// the seek bar; otherwise it is updated now.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
    }
	
	/**
	 * Builds the share text for a track, for example title A with artist X and album Y gives "A
	 * (X, Y)", followed by a space and the URL when the item has one, then wraps it in the
	 * listening_to string.
	 */
	private String getListeningText(AudioItem audioItem) {
		String text;

		if(audioItem != null)
		{
			text = audioItem.title;

			if(text != null && text.length() > 0) {
				String artist = audioItem.artist;
				
				String album = audioItem.album;
				
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					
					if(hasArtist)
					{
						text += artist;
						
						if(hasAlbum)
						{
							text += ", " + album;
						}
						
						if(hasYear)
						{
							text += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						text += album;
						
						if(hasYear)
						{
							text += ", " + year;
						}
					}
					else if(hasYear)
					{
						text += year;
					}
					
					text += ")";
				}
				
				if(audioItem.hasUrl()) {
					if(text.length() > 0) {
						text += " ";
					}
					
					text += audioItem.uri;
				}
			} else {
				// With no title the text is just the uri, or empty when there is none.
				String url = audioItem.uri;
				if(url == null || url.length() == 0)
				{
					text = "";
				} else {
					text = audioItem.uri;
				}
			}
		}
		else
		{
			text = "";
		}

		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Called when a metadata fetch finishes or fails; clears the task fields at once and does all
	 * dialog work in a handler post on the main thread.
	 */
	void showTrackInfo(final AudioItem pendingTrackItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		this.pendingTrackItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TYPE_PROGRESS);

					final String lineSeparator = System.getProperty( "line.separator" );

					// TrackMetadata.empty() is compared by reference, so only that shared empty
					// instance or null counts as no metadata.
					if(metadata != null && metadata != TrackMetadata.empty())
					{
						if(metadata.getSongTitle().length() > 0)
						{
							// The stream's song title, when present, follows the track title after
							// a blank line.
							trackInfoTitle = pendingTrackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = pendingTrackItem.title;
						}
						// A non-zero status reads as online; the block lists listeners, peak,
						// maximum and bitrate on separate lines.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = pendingTrackItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = pendingTrackItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TYPE_TRACK_INFO);

					// A live stream that gave no metadata is remembered so the next info request
					// shows it as unknown without fetching.
					if((metadata == null || metadata == TrackMetadata.empty()) && pendingTrackItem.type.isLiveStream() && isNewFailure(pendingTrackItem.uri))
					{
						lastFailedUrl = pendingTrackItem.uri;
					}
				}
			});
		}
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent activity is reachable under the "material"
		// setting.
		return parentChecker.isReachable(this, "material");
	}
	
    @Override
	public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);	
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio305466_activity_title);
    }
    
    @Override
	protected void onUserLeaveHint() {
		
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarClrInt, int iconClrInt)
	{
		// -1 means no toolbar color; otherwise the control bar takes the toolbar's background
		// color.
		if(toolbarClrInt != -1) {
			toolbarColor = toolbarClrInt;
			
			// Set music controls to custom toolbar background color.
			
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		// The icon color may be -1, in which case applyColors falls back to the toolbar theme.
		applyColors(iconClrInt);
	}
	
    /**
     * Inflates the controls, wires buttons and the list, restores saved dialog and status fields,
     * then builds the playlist directly or through the manager service; binding to the services
     * waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305466_activity_title);
        
        // Grab the viewstub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

    	// Set the resource that should be inflated by the viewstub
        if(stub != null)
        {
        	stub.setLayoutResource(R.layout.music_controls);
        	
        	// With NO_ID the inflated controls keep the id from their own layout.
        	stub.setInflatedId(View.NO_ID);
        
        	// The controls layout is inflated into the stub's place; if inflation yields no view
        	// the stub is hidden.
        	View view = stub.inflate();
        	if(view == null)
        	{
        		stub.setVisibility(View.GONE);
        	}
        }

        if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if(prev != null)
		{
			prev.setOnClickListener(this);
		}
		
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if(next != null)
		{
			next.setOnClickListener(this);
		}
		
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeat != null)
		{
			repeat.setOnClickListener(this);
		}
		
		// The list must exist here, since refreshList, playTrack and the receivers call
		// recyclerView without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeColor == -1) {
			themeColor = ColorResolver.resolve(this);
		}
		
		boolean hasCachedTrackInfo;

		if(savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

    		pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		
			// True when a track-info fetch was pending or its dialog was showing when state was
			// saved.
			hasCachedTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown again at once, before any service broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			hasCachedTrackInfo = false;
		}

		boolean firstRun = savedInstanceState == null;
		
		// Only a fresh start may auto-play track 0; a recreation keeps whatever the service is
		// doing.
		needsInitialLoad = firstRun;

   		// When the manager is not already busy with this playlist, expandable playlists are loaded
   		// through it and the rest are built here from the four resource arrays.
   		if(!Audio305466_PlaylistManager.isLoading(this)) {
   			playlistExpandable = Playlist.isExpandable(this, 
   					R.array.Audio305466_track_types, 
   					R.array.Audio305466_track_files);
   	   										   			
			if(playlistExpandable) {
				// The playlist needs to be expanded, so show the refresh
				// item and load the playlist through the playlist manager.

				needRefreshAction = true;
				
				// This one-day limit is passed
				// only when no track-info dialog is shown or being fetched; otherwise 0 is passed.
				long maxAge = !showingTrackInfo && !hasCachedTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.action.LOAD", null, 
	            		this, Audio305466_PlaylistManager.class);
				
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305466_playlist.json");
				// The manager receives the age limit with the saved file name; 0 is passed while a
				// track-info dialog is shown or being fetched.
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				
				startService(intent);
			}
			else {
	  			Playlist.PlaylistExpander expander = 
	  					new Playlist.PlaylistExpander(this);

				expander.playlistId = "Audio305466/playlist_788346_504518_305466";
				
				Playlist.PlaylistExpander resources = expander.addTracks(this, 
								R.array.Audio305466_track_files, 
								R.array.Audio305466_track_titles, 
								R.array.Audio305466_track_descriptions, 
								R.array.Audio305466_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				
		    	// The fixed playlist is ready at once, so refreshList can create the adapter now;
		    	// auto-play waits until the service is bound.
		    	currentPlaylist = resources.build();
			
				refreshList();
			}
   		}
		else {
			// While the manager is still loading, the refresh action is decided only on a fresh
			// start, since a recreation restores needRefreshAction and playlistExpandable from
			// saved state.
			if(firstRun) {
				// Find out whether or not to show the refresh action.
				
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio305466_track_types, 
						R.array.Audio305466_track_files);
			}

			// An expansion already running keeps its spinner visible in the new activity.
			if(Audio305466_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		
		// Hardware volume keys adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		
		AdManager.initialize();

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			// The rotation at creation is kept in lastRotation.
			lastRotation = display.getRotation();
		}
		
		// First tint pass uses the toolbar theme colors; onToolbarSwatchReady can apply other
		// colors later.
		applyColors(-1);
	}
	
    /**
     * Builds the managed dialogs once; onPrepareDialog fills them before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id)
        {
        	case DIALOG_TYPE_TRACK_INFO:
            {
            	// Set up the XML to be shown by the Dialog.
        		
	    		LayoutInflater inflater = LayoutInflater.from(this); 
	    		
    			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
    			// its text views and scroll position.
    			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

	    		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            	
	    		dialog = builder
            	 .setTitle(R.string.audio_context_menu_track_info)
            	 .setView(trackInfoView)
            	 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                    	// Closing by OK or by cancel both clear showingTrackInfo, so the dialog is
                    	// not restored after recreation.
                    	showingTrackInfo = false;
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
            }
            case DIALOG_TYPE_PROGRESS:
            {
            	ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
			            // Cancelling the progress dialog cancels the running fetch and forgets the
			            // item, so a late result is not shown.
			            if(trackInfoTask != null) {
			            	trackInfoTask.cancel(true);
   	    	        		trackInfoTask = null;
   	    	        		pendingTrackItem = null;
   	    	    	     	removeDialog(DIALOG_TYPE_PROGRESS);
   	    				}
			        }
                });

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

    /**
     * For the progress dialog, starts the metadata fetch for pendingTrackItem; for the info
     * dialog, fills each section from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	switch(id)
    	{
    		case DIALOG_TYPE_PROGRESS:
    		{
    			final AudioItem item = pendingTrackItem;
    		    if(item != null) {
    		    	// Fetch the metadata of a live stream from the stream itself,
    		    	// and of a file from the file.

    		    	if(item.type.isLiveStream()) {
    		    		if(isNewFailure(item.uri)) {
    		    			pendingTrackItem = item;


							// The stream task reports through Audio305466TrackCallback, which
							// holds this activity and the item.
							StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305466TrackCallback(this, item));
		    				trackInfoTask = task;
		    				task.execute(item.uri);
				    	}
		    			else
		    			{
		    				// The stream failed before; show it as unknown.

		    				showTrackInfo(item, TrackMetadata.empty());
		    			}
		    		}
		    		else
		    		{
		    			pendingTrackItem = item;

		    			TrackInfoListener listener = new Audio305466TrackInfoListener(this, item);

						if(item.isAsset())
						{
							AssetTrackInfoTask task = 
			    				new AssetTrackInfoTask(listener);
							
							trackInfoTask = task;
							
							try {
								String url = item.uri;
								String folder = currentPlaylist != null ? currentPlaylist.folder : null;
								
								// Assets live under the playlist folder when one is set, for
								// example folder "audio" and uri "a.mp3" open "audio/a.mp3".
								if(folder != null && !"".equals(folder))
								{
									url = folder + "/" + url;
								}
								
								AssetFileDescriptor fd = 
										getAssets().openFd(url);
								
								task.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
		    					if(handler != null)
		    					{
		    						handler.post(new Runnable() {
		    							@Override
		    							public final void run() {
		    								showTrackInfo(item, TrackMetadata.empty());
		    							}
		    						});
		    					}
							}
						}
						else
						{
							RemoteTrackInfoTask task = 
					    		new RemoteTrackInfoTask(listener);
							
							trackInfoTask = task;
							task.execute(item.uri);
						}
		    		}
		    	}
		    	else
		    	{
			    	// Without an item there is nothing to fetch; removal is posted so it runs
			    	// after showDialog finishes preparing the dialog.
			    	if(handler != null)
					{
			    		handler.post(new Runnable() {
			    			@Override
			    			public final void run() {
			    				// Nothing to look up.

			    				removeDialog(DIALOG_TYPE_PROGRESS);
			    			}
			    		});
					}
		    	}
    	    	
    			break;
    		}
    		case DIALOG_TYPE_TRACK_INFO:
    		{
    			// Sections are filled only while the dialog is meant to be showing and its view
    			// exists.
    			if(showingTrackInfo && trackInfoView != null)
    			{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(title != null)
					{
		    			if(trackInfoTitle != null && trackInfoTitle.length() > 0)
		    			{
		    				title.setText(trackInfoTitle);
		    			}
		    			else
		    			{
		    				title.setText(getString(R.string.track_has_no_title));
		    			}
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider and text appear together when its value is
					// non-empty and are hidden together otherwise; the same pattern repeats for
					// album, year, stream info and description.
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						
						if(artist != null) {	
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}

					}
					else
					{
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						
						if(artist != null) {	
							artist.setVisibility(View.GONE);
						}
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						
						if(album != null) {	
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						
						if(album != null) {	
							album.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						
						if(year != null) {	
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						
						if(year != null) {	
							year.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						
						if(shoutcast != null) {	
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						
						if(shoutcast != null) {	
							shoutcast.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						
						if(description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Scroll to the last saved Y position.

								scrollView.post(new Runnable() {
								    @Override
								    public final void run() {
								    	scrollView.scrollTo(0, trackInfoScrollY);
								    }
								});
							}
						}
						
					}
					else
					{
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						
						if(description != null) {
							description.setVisibility(View.GONE);
						}
					}
    			}
    			
    			break;
    		}
    	}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Cancel any existing tasks.
        
        if(trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        
        pendingTrackItem = null;
        
        if(blinker != null) {
        	blinker.stop();
        }
        
        // Dropping the service reference here, rather than in onServiceDisconnected, is what ends
        // use of the bound instance.
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { 
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog, fetch and refresh fields that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	if(pendingTrackItem != null)
    	{
    		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}

    	outState.putString("LastBad7Html", lastFailedUrl);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    	// The scroll offset is read only while the info dialog is showing; otherwise the previous
    	// trackInfoScrollY is not written.
    	if(showingTrackInfo && trackInfoView != null)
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
    	outState.putBoolean("StartProgressWhenActionReady", refreshStarted);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that the activity is being recreated with a retained instance; onPause sets it
    	// back to false.
    	retainingInstance = true;

    	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Routes the control buttons; play, pause and stop go to the service as intents, while prev
     * and next go to the service only when it plays this playlist.
     */
    @Override
    public void onClick(View view) {
    	if(view != null) {
    		switch(view.getId())
    		{
    			case R.id.play:
            	{
            		if(audioService != null)
            		{
    					// Play always hands this playlist to the service first, so it resumes or
    					// starts this list even if another was playing.
    					audioService.setPlaylist(currentPlaylist);

    					audioService.startIndex = 0;
                	
	                	Intent intent = new Intent(audioService.getPlayAction(), null, 
	    						this, audioService.getClass());
	                	
	                	// Plays the playlist's current index, or 0 when there is no playlist.
	                	intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", 
	                			currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
	                	
	                	intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
	                	
	    				startService(intent);
	    				
	    				getEventName();
	    		        getActivityTitleForAnalytics();
            		}

                    break;
            	}
    			case R.id.pause:
            	{
            		if(audioService != null)
            		{
                    	Intent intent = new Intent(audioService.getPauseAction(), null, 
	    						this, audioService.getClass());
	    				
	    				startService(intent);
            		}

                    break;
            	}
                case R.id.stop:
                {
                	if(audioService != null)
            		{
                		Intent intent = new Intent(audioService.getStopAction(), null, 
	    						this, audioService.getClass());

	    				startService(intent);
            		}

                    break;
                }
                case R.id.prev:
                {
            		if(isPlayingThisPlaylist())
            		{
                		Intent intent = new Intent(audioService.getPreviousAction(), null, 
	    						this, audioService.getClass());

	    				startService(intent);
            		}
            		else if(currentPlaylist != null)
            		{
                        // Without this playlist in the service, prev and next only move the
                        // selection and redraw the list; nothing plays.
                        currentPlaylist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
            		}
	                else
	                {
		         		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }

                    break;
                }
                case R.id.next:
                {
            		if(isPlayingThisPlaylist())
            		{
                		Intent intent = new Intent(audioService.getNextAction(), null, 
	    						this, audioService.getClass());

	    				startService(intent);
            		}
            		else if(currentPlaylist != null)
                	{
            			currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
                	}
	                else
	                {
	         			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	
	                }
                    
	                break;
                }
            	case R.id.indicator_shuffle:
            	{
            		// Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            		if(getShuffleMode() == ShuffleMode.SEQUENTIAL)
            		{
            			setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            		}
            		else
                    {
            			setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

				    break;
                }
            	case R.id.indicator_repeat:
            	{
            		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            		// step.
            		RepeatMode repeatMode = getRepeatMode();

                    switch(repeatMode)
                    {
                        case OFF:
                        {
                    		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                            break;
                        }
                        case ONE_TRACK:
                        {
                    		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                            break;
                        }
                        case ALL_TRACKS:
                        {
                    		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	                    	
                    		break;
                        }
                        default:
                        {
                        	break;
                        }
                    }

            		break;
                }
    		}
    	}
    }
    
    /**
     * Third step of the sound-setting chain: when storage access is granted the track stored in
     * pendingTrackIndex becomes the sound type of the request code; an empty result array means
     * the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch(requestCode)
    	{
    		case ringtonePermissionRequestCode:
    		{
    			// If request is cancelled, the result arrays are empty.

    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
    			}

    			break;
    		}
    		case notificationPermissionRequestCode: {
				// If request is cancelled, the result arrays are empty.
    			
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

    			break;
    		}
    		case alarmPermissionRequestCode: {
    	        // If request is cancelled, the result arrays are empty.
    	        
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

    			break;
    		}
    		default:
    		{
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    			break;
    		}
    	}
    	
    	// The pending choice is cleared whatever the outcome, so a later request starts fresh.
    	pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }
    
    /**
     * Returning from the write-settings screen resumes the chain only if the grant now exists and
     * a choice is still pending; a denied grant drops the choice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       switch(requestCode) {
			case miscellaneousPermissionRequestCode: {
             if(canWriteSettings())
             {
            	 if(pendingRequestCode != -1 && pendingTrackIndex != -1)
            	 {
            		 requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
            	 }
             }
             else
             {
            	pendingRequestCode = -1;
         		pendingTrackIndex = -1;
             }
             
             break;
         }
       }
       
       super.onActivityResult(requestCode, resultCode, data);
    }
	    
    /**
     * Binds the audio and cache services and registers the three receivers; each is guarded so
     * repeated starts do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // bindRequested blocks a second bind while the first connection is still pending, for
        // example after playTrack has already bound.
        if(!serviceBound && !bindRequested) {
        	bindRequested = true;

        	Intent selectIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, 
     			   	this, AudioService.class);

        	selectIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
 	               
        	bindService(selectIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
        	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        	// The flag is set at the bind call so onStop unbinds even if the connection never
        	// completed.
        	cacheBound = true;
        }
        
        if(serviceReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        serviceReceiver = new AudioServiceReceiver();
	        if(serviceReceiver != null) {
	        	registerReceiver(serviceReceiver, intentFilter);
	        }
        }
        
	    if(ringtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if(ringtoneReceiver != null) {
	        	registerReceiver(ringtoneReceiver, intentFilter);
	        }
	    }
	    
	    if(playlistReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistReceiver = new PlaylistManagerReceiver();
	        if(playlistReceiver != null) {
	        	registerReceiver(playlistReceiver, intentFilter);
	        }
	    }

		// Fills the seek bar if the service is already known; otherwise onServiceConnected does
		// it.
		updateSeekBar();
    }
    
    /**
     * Saves before unbinding so the playlist is written while the service and state are still
     * present. bindRequested is reset on unbind, which lets onStart bind again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Save the playlist so that it can be loaded the next time.
    	
    	if(playlistExpandable && !Audio305466_PlaylistManager.isSaving(this)) {
    		savePlaylist();
    	}

        // A running cache pass is cancelled before the cache service it reads goes away.
        if(cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }

    	if (cacheBound) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheService = null;
    	}

    	if(serviceBound || bindRequested) {
    		unbindService(audioConnection);
        	
    		serviceBound = false;
        	bindRequested = false;
        }
        
        if(serviceReceiver != null) {
        	unregisterReceiver(serviceReceiver);
        	serviceReceiver = null;
        }
	        
        if(ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        if(playlistReceiver != null) {
	    	unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }

        // Views are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Save the list's current position.
        
        saveListPosition();
    	
    	retainingInstance = false;
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's own preferences.
     */
    private void saveListPosition()
	{
    	if(layoutManager != null)
    	{
			// Get first completely visible item.
			
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1)
			{
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					
					if(currentPlaylist != null)
					{
						editor.putString("playerState", currentPlaylist.playbackState.name());
						
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
    	}
	}
    
    /**
     * Builds a row's context menu; the group id encodes the action and the item id the row
     * position, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    	if(currentPlaylist != null && currentPlaylist.isValidIndex(position))
    	{
    		AudioItem item = currentPlaylist.getItem(position);
    		
    		if(item != null)
    		{
				menu.setHeaderTitle(item.title);
				
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    		}
    		else
    		{
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}

    		// The ringtone entry appears only on devices with a phone radio, matching the check in
    		// setAsSound.
    		if(ringtoneEnabled && isCellular())
    		{
    			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    		}
			
			if(notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if(alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if(shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
    	}
    }
    
    /**
     * Runs the row action chosen from the context menu; unknown groups, and items whose id is -1,
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = true;
    	
    	int position = item.getItemId();
    	
    	if(position == -1)
    	{
    		return super.onContextItemSelected(item);
    	}

    	boolean retry = false;
    	
    	switch(item.getGroupId())
    	{
    		case 4:
    		{
    			// Share
    			
    			if(shareEnabled)
    			{
        			Intent intent = null;
            		
            		if(currentPlaylist != null)
            		{
            			AudioItem audioItem = currentPlaylist.getItem(position);
                		if(audioItem != null)
                    	{
                			String text = getListeningText(audioItem);
                			if(text.length() == 0)
                			{
                				// Falls back to a listening text built from ColorResolver when the
                				// track's text is empty.
                				text = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                			}
                				
                    		intent = new Intent(android.content.Intent.ACTION_SEND);
                    		intent.setType("text/plain");
                    		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    	}
                    	else
                    	{
                    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    	}
            		}
            		else
            		{
                    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            		
                	if(intent != null)
                	{
                		startActivity(intent);
                	}
    			}
    			
    			break;
    		}
    		case 6:
    		{
    			// Track info
    			
    			if(currentPlaylist != null)
    			{
    				AudioItem audioItem = currentPlaylist.getItem(position);
    	    		if(audioItem != null)
    	    		{
    	    			audioItem.type.isLiveStream();
    		    		
    		    		// Show the progress dialog while the track info loads.
    		    		
    	    			pendingTrackItem = audioItem;
    	    			
    		    		showDialog(DIALOG_TYPE_PROGRESS);
    	    		}
    			}
    			
    			break;
    		}
    		case 1:
    		{
    			// Ringtone
    			
    			if(ringtoneEnabled)
    			{
    				// Without write-settings access the chain starts at the settings request; with
    				// it, it goes straight to the storage permission step.
    				if(canWriteSettings())
    				{
        				requestRingtonePermission(ringtonePermissionRequestCode, position);
    				}
    				else
    				{
    					requestWriteSettingsPermission(ringtonePermissionRequestCode, position);
    				}
    			}
        		
        		break;
        	}
        	case 2:
        	{
        		// Notification sound
        		
        		if(notificationEnabled)
    			{
        			if(canWriteSettings())
    				{
        				requestRingtonePermission(notificationPermissionRequestCode, position);
    				}
    				else
    				{
    					requestWriteSettingsPermission(notificationPermissionRequestCode, position);
    				}
    			}
    			
    			break;
        	}
        	case 3:
        	{
        		// Alarm sound
        		
        		if(alarmEnabled)
    			{
        			if(canWriteSettings())
    				{
        				requestRingtonePermission(alarmPermissionRequestCode, position);
    				}
    				else
    				{
    					requestWriteSettingsPermission(alarmPermissionRequestCode, position);
    				}
    			}
    			
    			break;
        	}
        	case 11:
        	{
        		// Download and play
        		
    			if(currentPlaylist != null)
    			{
    				AudioItem audioItem = currentPlaylist.getItem(position);
    				if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
    				{
        				// With the cache service bound the download is requested directly;
        				// otherwise the service is started with a DOWNLOAD intent carrying the uri
        				// and the autoplay flag, true here for download-and-play.
        				if(cacheService != null)
        				{
	        				cacheService.downloadItem(audioItem.uri, false, true);
        				}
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
        	case 12:
        	{
        		// Download
        		
    			if(currentPlaylist != null)
    			{
    				AudioItem audioItem = currentPlaylist.getItem(position);
    				if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
    				{
        				if(cacheService != null)
        				{
	        				cacheService.downloadItem(audioItem.uri, false, false);
        				}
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
        	case 13:
        	{
        		// Cancel download
        		
				if(currentPlaylist != null && cacheService != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(position);
					if(audioItem != null)
					{
						// Cancelling needs the bound cache service; without it nothing happens.
						cacheService.cancelDownload(audioItem.uri);
					}
				}
        		
        		break;
        	}
        	// Both play groups start the chosen row through playTrack.
        	case 14:
        	case 15:
        	{
        		// Play
        		
        		playTrack(position);

        		getEventName();
        		getActivityTitleForAnalytics();
        		
        		break;
        	}
			case 16:
			{
				// Pause the current track
				
				if(audioService != null && currentPlaylist != null
					&& currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass()));
				}
				
				break;
			}
			case 17:
			{
				// Stop the current track
				
				if(audioService != null && currentPlaylist != null
					&& currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass()));
				}
				
				break;
			}
        	case 18:
        	{
        		// Clear download
        		
				if(audioService != null && currentPlaylist != null)
				{
					boolean clear;
					
					// Clearing the service's current track first seeks it to 0 and then sets the
					// cached size to 0; another row only has its size reset, which needs the cache
					// service.
					if(currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
					{
	        			audioService.startIndex = 0;
	        			audioService.setAutoPlay(false);
	        			audioService.seekTo(0);
	        			
	        			if(cacheService != null)
	        			{
	        				cacheService.setItemSize(currentPlaylist.getUri(position), 0);
	        			}
	        			
	        			clear = true;
					}
					else if(cacheService != null)
					{
						cacheService.setItemSize(currentPlaylist.getUri(position), 0);

			  			clear = true;
					}
					else
					{
						clear = false;
					}
					
		        	if(clear)
		        	{
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			if(adapter != null)
		    			{
		    				adapter.notifyDataSetChanged();
		    			}
		        	}
				}
        		
        		break;
        	}
        	case 19:
        	{
        		// Delete download
        		
        		if(currentPlaylist != null)
        		{
        			AudioItem audioItem = currentPlaylist.getItem(position);
        			if(audioItem != null)
        			{
        				// Deletion goes to the bound cache service, or else through a DELETE
        				// intent that starts it.
        				if(cacheService != null)
        				{
	        				cacheService.deleteItem(audioItem.uri);
        				}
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
	        {
	        	retry = true;
	        	
	        	break;
	        }
    	}

    	return retry ? super.onContextItemSelected(item) : handled;
    }
    
	/**
	 * Negative positions are ignored; any other row plays at once.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position >= 0)
        {
			playTrack(position);

			getEventName();
	        getActivityTitleForAnalytics();
        }
	}

	/**
	 * Inflates the menu, keeps share as an action when enabled, and keeps the refresh item only
	 * when the playlist can be expanded, showing its spinner if one was requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshStarted)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes to the superclass's own three-argument overload with this inflater.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes, for example ONE_TRACK checks
	 * repeat_mode_single and any mode other than OFF and ONE_TRACK checks repeat_mode_all.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenu != null)
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if(subMenu != null)
			{
				switch(getShuffleMode())
				{
					default:
					case SEQUENTIAL:
					{
						MenuItem shuffleModeOff = subMenu.findItem(R.id.shuffle_mode_off);
						if(shuffleModeOff != null)
						{
							shuffleModeOff.setChecked(true);
						}

						break;
					}
					case SHUFFLE:
					{
						MenuItem shuffleModeOn = subMenu.findItem(R.id.shuffle_mode_on);
						if(shuffleModeOn != null)
						{
							shuffleModeOn.setChecked(true);
						}

						break;
					}
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if(repeatMenu != null)
		{
			SubMenu subMenu = repeatMenu.getSubMenu();
			if(subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();

				int id = repeatMode == RepeatMode.OFF ? R.id.repeat_mode_off : 
					(repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single :
					R.id.repeat_mode_all);

				MenuItem repeatModeItem = subMenu.findItem(id);
				if(repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId())
		{
			case R.id.refresh:
			{
				// The list position is saved first so refreshList scrolls back to it when the
				// expanded playlist arrives.
				saveListPosition();
				
				expandPlaylist();

				getEventName();
		        getActivityTitleForAnalytics();
		        
				handled = true;
				
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				handled = true;
				
				break;
			}
			// The shuffle entries leave handled false, so the superclass also sees the selection.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);

				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat entries do nothing without a playlist and then fall through to the
				// superclass.
				if(currentPlaylist != null)
        		{
					setRepeatMode(RepeatMode.OFF, null);
					
					handled = true;
        		}
				
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(currentPlaylist != null)
        		{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					
					handled = true;
        		}
				
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(currentPlaylist != null)
        		{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					
					handled = true;
        		}
				
				break;
			}
			case R.id.stop:
            {
            	if(audioService != null)
            	{
            		Intent intent = new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass());

	            	startService(intent);
            	}
            	
            	handled = true;

                break;
            }
			case R.id.share:
			{
				String listeningText = "";
				
				// Share text comes from the service's now-playing text plus the track URL, else
				// from the playlist's current item, else from the activity title.
				if(audioService != null && audioService.hasTrack())
            	{
            		String trackTitle = audioService.getNowPlayingText();
            		if(trackTitle != null && trackTitle.length() > 0
            			&& !trackTitle.equals(getString(R.string.no_track)))
            		{
            			listeningText = getString(R.string.listening_to, trackTitle);
            		}
            		
            		AudioItem currentItem = audioService.getCurrentItem();
            		if(currentItem != null && currentItem.hasUrl())
        			{
            			if(listeningText.length() > 0)
            			{
            				listeningText += " ";
            			}
            			
            			listeningText += currentItem.uri;
        			}
            	}
            	else if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
            	{
            		AudioItem currentItem = currentPlaylist.getCurrentItem();
            		
            		listeningText = getListeningText(currentItem);
            	}
				
				if(listeningText.length() == 0)
    			{
    				listeningText = getString(R.string.listening_to, getString(R.string.Audio305466_activity_title));
    			}
        		
        		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        		intent.setType("text/plain");
        		intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
            	
            	startActivity(intent);
            	
				handled = true;
				break;
			}
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
        
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Ads are refreshed on restart only for expandable playlists.
		if(playlistExpandable)
		{
			AdManager.refresh();
		}
	}
}
