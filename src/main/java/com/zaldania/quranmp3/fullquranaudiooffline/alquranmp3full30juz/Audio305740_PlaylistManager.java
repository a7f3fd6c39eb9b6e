/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from any component. Failure broadcasts carry that status, so it must be updated before
 * broadcasting. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE then read. CANCEL is caught in onStartCommand on the main thread, where it marks the
 * active loader or expander cancelled while the worker is busy.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on the IntentService worker thread
// and reports the outcome through broadcasts.
public class Audio305740_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by static callers. It is replaced only after a
	 * successful load or expansion, so a failed request leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread creates the loader and expander while onStartCommand and
	 * onDestroy, on the main thread, mark them cancelled.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to updateStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read this copy rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so it also affects requests that are still queued
	 * on this service instance.
	 */
	private volatile boolean cancelled = false;
	
	public Audio305740_PlaylistManager() {
	    super("Audio305740_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and is not
	 * stale; otherwise it returns null and leaves the reason in status. A maxAgeMillisec of zero
	 * or less turns the age check off.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {
    		try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                
                // A cancelled load that has not failed passes both branches without a status
                // change; onHandleIntent detects it through loader.isCancelled().
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                	// Example: with maxAge 86,400,000 ms and lastModified 90,000,000 ms before
                	// now, age is 90,000,000, which is above the limit, so STALE is set and null
                	// is returned.
                	final long age = now - loader.lastModified;
                	// Files older than maxAgeMillisec (or dated in the future) are stale
                	if ((maxAgeMillisec > 0L) && ((age < 0L) || (age > maxAgeMillisec))) {
                		updateStatus(PlaylistStatus.STALE);
                	} else {
	    				playlist = loader.read(this);
	    				updateStatus(PlaylistStatus.FRESH);
                	}
                } else if (loader.isFailed()) {
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so this catch must come
            	// first for NOT_FOUND to be reported instead of ERROR_LOADING.
            	updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
            	updateStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
	
        return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and
	 * broadcasts an error. A null playlist, such as when nothing has been loaded yet, or a missing
	 * name fails before any I/O.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
        	return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) return;
		try {
			loader.save(this, fileName);
        	updateStatus(PlaylistStatus.SAVED);
        	
        	Intent i = new Intent();
        	i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	i.addCategory(Intent.CATEGORY_DEFAULT);
        	i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
        	sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
    		updateStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
        } 
	}
	
	/**
	 * Persisted with commit(), which writes synchronously, so the worker blocks briefly on each
	 * change; the preference copy is what other components read through getStatus.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
        }
	}
	
	/**
	 * Sends the ERROR broadcast using the status field, so callers set the status first. A null
	 * fileName or playlistId is left out of the extras.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
    	i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.ERROR");
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
    	if (fileName != null) i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
    	if (playlistId != null) i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(i);
    }
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * Both isLoading and isSaving also count EXPANDING as busy, in addition to their own state.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN when none has been written yet; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager", MODE_PRIVATE);
    	if ((prefs != null) && (prefs.contains("STATUS"))) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a load that is pending or running is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING)
		 && ((loader != null) && ((loader.isPending()) || (loader.isRunning())))) {
    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
		// The expander is cancelled whatever the status, even during an expansion that would go on
		// to save.
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
	    super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time. A null intent or an unknown action does
	 * nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);	// 1 day
    			
    			if ((fileName != null) && (!"".equals(fileName))) {
        			Playlist playlist = loadPlaylist(fileName, maxAge);
            		// Cancellation is checked before the result, so a playlist that finished
            		// loading after a CANCEL is discarded and reported as CANCELLED_LOADING. The
            		// expander test also catches one left cancelled by an earlier EXPAND on this
            		// instance.
            		if (cancelled || (loader != null) && (loader.isCancelled()) || (expander != null) && (expander.isCancelled())) {
                		updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                	} else if (playlist != null) {
                		if (playlist != null) {
                			Intent i = new Intent();
                        	i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        	i.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Published before the broadcast so that receivers can fetch it with
                        	// getCurrentPlaylist().
                        	currentPlaylist = playlist;
                        	i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(i);
                		}
                	} else {
                		// STATUS may be STALE, NOT_FOUND or ERROR_LOADING.
                		Intent i = new Intent();
                    	i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    	i.addCategory(Intent.CATEGORY_DEFAULT);
                    	i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
                    	i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(i);
                	}
    			} else {
            		// A missing or empty file name fails at once, without touching the loader.
            		updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
    			}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist left by an earlier LOAD or EXPAND; with none,
				// it goes straight to ERROR_EXPANDING with no playlist id.
				Playlist originalPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// Callers must pass all four string-array resource ids; an absent extra
					// defaults to 0.
					final int fileResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typeResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePlaylistName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
					// A null or empty name turns saving off.
					final boolean saveAfterExpanding = ((savePlaylistName == null || "".equals(savePlaylistName)) ? false : intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A CANCEL that arrived before this intent ends the request here, before any
					// resources are read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, originalPlaylist.id);
		                return;
					} else if (originalPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.baseUrl);
							if (expander != null) {
								final String[] files = resources.getStringArray(fileResId);
	    		    			final String[] titles = resources.getStringArray(titleResId);
	    		    			final String[] descriptions = resources.getStringArray(descResId);
	    		    			final String[] types = resources.getStringArray(typeResId);
	    		    			// The expanded playlist keeps the original's title, description,
	    		    			// folder and track type.
	    		    			expander.title = originalPlaylist.title;
	    		    			expander.description = originalPlaylist.description;
	    		    			expander.folder = originalPlaylist.folder;
	    		    			expander.trackType = originalPlaylist.trackType;
	    		    			newPlaylist = expander.expand(files, titles, descriptions, types)
	    	                                          .build();
    		    			}
	                    }
	    			}
    				
            		// Cancellation is checked before newPlaylist, so even a built playlist is
            		// discarded once the expander reports cancelled.
            		if ((expander != null) && (expander.isCancelled())) {
                		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                	} else if (newPlaylist != null) {
                		updateStatus(PlaylistStatus.EXPANDED);
                		if (newPlaylist != null) {
                			Intent i = new Intent();
                        	i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        	i.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Replaced before the broadcast so that receivers see the expanded
                        	// playlist.
                        	currentPlaylist = newPlaylist;
                        	i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(i);
                		}
                		// Saving runs after the broadcast and moves status through SAVING to SAVED
                		// or ERROR_SAVING, so EXPANDED does not stay recorded.
                		if (saveAfterExpanding) {
                    		savePlaylist(newPlaylist, savePlaylistName);
                        }
                	} else {
                		updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                	}
				} else {
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				Playlist originalPlaylist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				savePlaylist(originalPlaylist, fileName);
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			final String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	    		}
				if (expander != null) {
					expander.cancel();
	            }
				// stopSelf() leads to onDestroy, which cancels the loader or expander again under
				// its own conditions.
				stopSelf();
			}
		}
    	// The superclass still receives the intent, and onHandleIntent takes no action for CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }
      
}
