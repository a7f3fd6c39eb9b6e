/*
 * A background IntentService that loads, expands and saves the app's current playlist, choosing
 * the job by the intent's action string. LOAD reads a named file through Playlist.PlaylistFile and
 * refuses it as STALE when it is older than a maximum age. EXPAND builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander and can save it afterwards. SAVE writes
 * the current playlist to a file. Every result lands in the static currentPlaylist and is
 * announced by broadcast, and each step writes a PlaylistStatus to private shared preferences so
 * the static isLoading, isExpanding and isSaving helpers can read it from any context. A CANCEL
 * intent is acted on in onStartCommand, before it reaches the work queue.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305445_PlaylistManager extends IntentService {
	
	/* -- private fields: */
	
	private static Playlist currentPlaylist;
	
	/**
	 * The store, expander, cancelled flag and status are volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the service's worker thread,
	 * and both sides read and write them.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
 	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name, so they must run after the matching setStatus
	 * call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* -- static helper methods: */
	
	static Playlist getCurrentPlaylist() {
		return Audio305445_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio305445_PlaylistManager.currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// The status is read from shared preferences, not from a service field, so the answer
		// holds even when no instance of the service is running.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, because an expand may be followed by a
		// save.
		return (
			(status == PlaylistStatus.LOADING)
		||
			(status == PlaylistStatus.EXPANDING)
		);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (
			(status == PlaylistStatus.SAVING)
		||
			(status == PlaylistStatus.EXPANDING)
		);
	}
	
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final PlaylistStatus UNKNOWN_STATUS = PlaylistStatus.UNKNOWN;
		
		PlaylistStatus result = UNKNOWN_STATUS;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305445.PlaylistManager", MODE_PRIVATE);
		
		// When nothing has been stored yet, the method returns UNKNOWN.
		if (
			(prefs != null)
		&&
			prefs.contains("STATUS")
		) {
			String statusStr = prefs.getString("STATUS", UNKNOWN_STATUS.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		
		return result;
	}
	
	/* -- private helper methods: */
	
	private Playlist loadPlaylist(String playlistFilename, long outdatedAfter) {
		
		Playlist result = null;
		
		this.store = new Playlist.PlaylistFile();
		
		if (this.store != null) {
			try {
				// The time is taken before the load, so the file's age is measured from the start
				// of the request.
				long currentTime = System.currentTimeMillis();
				
				this.store.load(this, playlistFilename);
				
				if (
					!this.store.isCancelled()
				&&
					!this.store.isFailed()
				) {
					// Example: with outdatedAfter at one day (86,400,000 ms) and a file last
					// modified two days before, modifiedSince is 172,800,000, so the status
					// becomes STALE and null is returned. A negative age, meaning a modification
					// time in the future, is also treated as stale. An outdatedAfter of 0 or less
					// turns the age check off.
					long modifiedSince = (currentTime - this.store.lastModified);
					
					if (
						(outdatedAfter > 0)
					&&
						(
							(modifiedSince < 0)
						||
							(modifiedSince > outdatedAfter)
						)
					) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = this.store.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (this.store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {

		// Any path that does not reach the end of the try block, whether a null playlist, a null
		// or empty filename or an IOException, ends in ERROR_SAVING and an error broadcast.
		boolean savingDone = false;
		
		if (
			(playlist != null)
		&&
			(playlistFilename != null)
		&&
			(!"".equals(playlistFilename))
		) {
			setStatus(PlaylistStatus.SAVING);
			
			this.store = (
				new Playlist.PlaylistFile(
					playlist
				)
			);

			if (this.store == null) {
				return;
			}

			try {
				this.store.save(this, playlistFilename);
				
				// SAVED is set before the PLAYLIST_SAVED broadcast, so a receiver that calls
				// isSaving sees the finished state.
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				
				broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305445.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", playlistFilename);
				
				sendBroadcast( broadcast );

				savingDone = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!savingDone) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305445.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is already stored when the static
				// readers query it right after this call.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent error = new Intent();
		
		error.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305445.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		
		error.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
		
		if (playlistFilename != null) {
			error.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		
		if (playlistId != null) {
			error.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(error);
	}
	
	/* -- service lifecycle methods: */
	
	/* empty constructor just invoking base constructor with custom name
	 * required to make this service work properly
	 */
	public Audio305445_PlaylistManager() {
		super(Audio305445_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled when the service is destroyed, but the
		// store is left alone while the status is SAVING. An active expander is cancelled in every
		// case.
		if (
			(this.status != PlaylistStatus.SAVING)
		&&
			(this.store != null)
		&&
			(
				(this.store.isPending())
			||
				(this.store.isRunning())
			)
		) {
			this.store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if (
			(this.expander != null)
		&&
			(
				(this.expander.isPending())
			||
				(this.expander.isRunning())
			)
		) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction();
			
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305445.PlaylistManager.action.LOAD".equals(action)) {
				// The one-day default below applies only when the MAX_AGE_MILLISECS extra is
				// absent.
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = workIntent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				
				// default maximum age: one day
				long outdatedAfter = workIntent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				Playlist newPlaylist = null;
				
				if (
					(filename != null)
				&&
					(!"".equals(filename))
				) {
					newPlaylist = loadPlaylist(filename, outdatedAfter);
					
					// Cancellation is checked before the loaded result, so a load that a CANCEL
					// interrupted is reported as CANCELLED_LOADING even if it returned a playlist.
					if (
						(this.cancelled)
					||
						(
							(this.store != null)
						&&
							(this.store.isCancelled())
						)
					||
						(
							(this.expander != null)
						&&
							(this.expander.isCancelled())
						)
					) {
		            	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent done = new Intent();
							
							done.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305445.PlaylistManager.broadcast.PLAYLIST_LOADED");
							done.addCategory(Intent.CATEGORY_DEFAULT);
						
							// currentPlaylist is replaced before the broadcast, so receivers
							// reading getCurrentPlaylist get the new playlist.
							currentPlaylist = newPlaylist;
							
							done.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(done);
						}
					}
					else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent fail = new Intent();
						
						fail.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						fail.addCategory(Intent.CATEGORY_DEFAULT);
						
						fail.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
						fail.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(fail);
					}
				}
				else {
	            	this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305445.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the playlist that a LOAD or an earlier EXPAND left in the static
				// field. With none there, it goes straight to ERROR_EXPANDING.
				Playlist currentPlaylist = Audio305445_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;
					
					// Each resource id defaults to 0 when its extra is absent, and
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist.
					int files_res_id = workIntent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = workIntent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = workIntent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = workIntent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = workIntent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
					
					// A null or empty filename turns the save off.
					boolean storeAfterExpanding =     (
						(filename != null)
					&&
						!"".equals(filename)
					&&
						workIntent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
					);
					
					Playlist expandedPlaylist = null;
					
					if (this.cancelled) {
		            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

		            	this.broadcastError(null, currentPlaylist.id);
					}
					else {
						if (
							(currentPlaylist != null)
						) {
							Resources resources = this.getResources();
							
							if (resources != null) {
								// The expander keeps the current id and baseUrl, and the next
								// lines copy title, description, folder and trackType, so the
								// expanded playlist carries the same metadata as the current one.
								this.expander = (
									new Playlist.PlaylistExpander(
										currentPlaylist.id,
										currentPlaylist.baseUrl
									)
								);
								
								if (this.expander != null) {
									String[] files_res = resources.getStringArray(files_res_id);
									String[] titles_res = resources.getStringArray(titles_res_id);
									String[] descriptions_res = resources.getStringArray(descriptions_res_id);
									String[] track_types_res = resources.getStringArray(track_types_res_id);
									
									this.expander.title = currentPlaylist.title;
									this.expander.description = currentPlaylist.description;
									this.expander.folder = currentPlaylist.folder;
									this.expander.trackType = currentPlaylist.trackType;
									
									expandedPlaylist = (
										this.expander.expand(
											files_res,
											titles_res,
											descriptions_res,
											track_types_res
										)
										.build()
									);
								}
							}
						}
					}

	            	// The expander's cancel flag is checked before the result, so an expansion
	            	// cancelled mid-way is never published or saved.
	            	if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
	            		// The early cancellation above has already been reported.
	            	}
	            	else if (
	    				(this.expander != null)
	            	&&
	    				(this.expander.isCancelled())
	            	) {
		            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

		            	this.broadcastError(null, currentPlaylistId);
	            	}
	            	else if (expandedPlaylist != null) {
		            	this.setStatus(PlaylistStatus.EXPANDED);
		            	
		            	if (expandedPlaylist != null) {
							Intent done = new Intent();
							
							done.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							done.addCategory(Intent.CATEGORY_DEFAULT);
						
							Audio305445_PlaylistManager.currentPlaylist = expandedPlaylist;
							
							done.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							sendBroadcast(done);
		            	}

		            	// A save runs only after EXPANDED has been set and broadcast. savePlaylist
		            	// then moves the status on to SAVING and then to SAVED or ERROR_SAVING.
		            	if (storeAfterExpanding) {
		            		savePlaylist(expandedPlaylist, filename);
		            	}
	            	}
	            	else {
		            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);

		            	this.broadcastError(null, currentPlaylistId);
					}
				}
				else {
	            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);

	            	this.broadcastError(null, null);
				}
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305445.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				// The filename comes straight from the intent. A missing one makes savePlaylist
				// report ERROR_SAVING.
				savePlaylist(Audio305445_PlaylistManager.currentPlaylist, workIntent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305445.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
		// CANCEL takes effect while another intent is still being handled. The CANCEL intent is
		// still passed on to super and later reaches onHandleIntent, which does nothing with it.
		if (
			(intent != null)
		&&
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305445.PlaylistManager.action.CANCEL".equals( intent.getAction() )
		) {
			// Setting the cancelled flag together with the store state and the expander cancel
			// covers all three checks that onHandleIntent makes after a load or an expand.
			this.cancelled = true;
			
			if (this.store != null) {
				this.store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
