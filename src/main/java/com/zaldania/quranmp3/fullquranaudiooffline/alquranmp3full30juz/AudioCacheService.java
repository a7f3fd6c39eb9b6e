/*
 * Keeps the map of cached audio items for the app and runs its downloads, saves and loads through
 * three helper services: FileDownloader, AudioCacheSaver and AudioCacheLoader. Work arrives as
 * start intents (DOWNLOAD, DELETE, SAVE_CACHE, LOAD_CACHE) or as direct calls through the binder,
 * where the CacheLoader methods are forwarded to the current map. The helpers report back by
 * broadcast to inner receivers that onCreate registers. Those receivers update the map or replace
 * it, then send matching AudioCache.* broadcasts. Switching to another cache file happens in a
 * fixed order: the current map is saved first, then pendingJobFilename is loaded when the save
 * reply arrives. saveFilename and loadFilename tie each reply to the request that started it.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by forwarding each call to whichever map cacheLoader holds at that
 * moment. Bound clients keep one reference to the service while the map behind it is swapped by a
 * load.
 */
public class AudioCacheService extends Service implements CacheLoader {
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Starts as an empty in-memory map so the forwarding methods work before any file is loaded.
     * It is replaced by the map carried in a LOADED broadcast and set to null in onDestroy, which
     * is why every forwarding method checks for null.
     */
    private CacheLoader cacheLoader = new AudioCacheMap();
    /**
     * Outside listener set through setListener; it receives each item status change after the
     * STATUS_CHANGE broadcast has gone out.
     */
    private CacheListener cacheListener;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean isSaving;
    /**
     * Name of the file a save is running for; empty or null means no save is running. While this
     * matches, a second saveCache for the same name is ignored. Saver replies are acted on only
     * when their FILENAME extra equals it.
     */
    private String saveFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean isLoading;
    /**
     * Name of the file a load is running for. It is used the same way as saveFilename: a repeated
     * loadCache for this name is ignored, and loader replies must carry this name to be acted on.
     */
    private String loadFilename;

    /**
     * File to load once the current save finishes. switchCache sets it and the saver receiver uses
     * it up; empty means nothing is waiting.
     */
    private String pendingJobFilename = "";
    /**
     * Name of the cache file whose map is in cacheLoader; it is set only when a load succeeds.
     * Empty means nothing has been loaded yet. It is the file that saveCache writes on a switch
     * and in onDestroy.
     */
    private String filename = "";

    //
    // Cache Saver
    //
    private void saveCache(String filename) {
        // Hands the whole map to the AudioCacheSaver service instead of writing it here; the
        // result arrives later as a SAVED, CANCELLED or ERROR broadcast. The cast needs
        // cacheLoader to be an AudioCacheMap, otherwise a ClassCastException is thrown.
        if(filename != null && filename.length() > 0 && cacheLoader != null) {
            if(!filename.equals(saveFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                saveIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUDIO_CACHE", (AudioCacheMap)cacheLoader);
                saveIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME", filename);

                // Recorded before the service starts so the reply for this file can be matched,
                // and so a repeated request for the same name is dropped until that reply arrives.
                isSaving = true;
                saveFilename = filename;

                startService(saveIntent);
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // All three outcomes end the same way: the save state is cleared and, if a switch is
            // waiting, the next file starts loading. A cancelled or failed save therefore still
            // lets the switch go on.
            String action = intent.getAction();

            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME");
                // A reply for any other file name is ignored and leaves a waiting switch
                // untouched.
                if(filename != null && filename.equals(saveFilename)) {
                    broadcastCacheSavedAction(filename);

                    isSaving = false;
                    saveFilename = "";

                    // Worked case: filename is "a.dat" and switchCache("b.dat") has set pending to
                    // "b.dat" and started a save of "a.dat". This SAVED reply for "a.dat" now
                    // calls loadCache("b.dat"), which also clears pending.
                    if(pendingJobFilename != null && pendingJobFilename.length() > 0) {
                        loadCache(pendingJobFilename);
                        pendingJobFilename = "";
                    }
                }
                return;
            }

            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME");
                if(filename != null && filename.equals(saveFilename)) {
                    broadcastCachedCanceledAction(filename);

                    isSaving = false;
                    saveFilename = "";

                    if(pendingJobFilename != null && pendingJobFilename.length() > 0) {
                        loadCache(pendingJobFilename);
                        pendingJobFilename = "";
                    }
                }
                return;
            }

            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME");
                if(filename != null && filename.equals(saveFilename)) {
                    broadcastCacheErrorAction();

                    isSaving = false;
                    saveFilename = "";

                    if(pendingJobFilename != null && pendingJobFilename.length() > 0) {
                        loadCache(pendingJobFilename);
                        pendingJobFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Attached to each map this service holds. Every status change the map reports is first sent
     * as a STATUS_CHANGE broadcast, then passed to the outside listener if one is set.
     */
    private CacheListener cacheLoaderListener = new CacheListener() {
        @Override
        public void OnStatusChanged(String path, CacheState cacheState) {
            broadcastItemStatusAction(path, cacheState);

            if(cacheListener != null)
                cacheListener.OnStatusChanged(path, cacheState);
        }
    };

    //
    // Cache Loader
    //
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a LOADED reply changes the map. CANCELLED and ERROR clear the load state but
            // keep the current map and filename.
            String action = intent.getAction();

            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME");
                if(filename != null && filename.equals(loadFilename)) {
                    // filename changes only on success, so switchCache always compares against the
                    // last file that actually loaded.
                    AudioCacheService.this.filename = filename;

                    // The map read from the broadcast replaces the current one outright; this
                    // service no longer refers to the previous map.
                    cacheLoader = (AudioCacheMap) intent.getParcelableExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUDIO_CACHE");
                    if(filename.equals(pendingJobFilename))
                        pendingJobFilename = "";
                    // The listener set in onCreate belongs to the replaced map. Attaching it here
                    // is what sends the new map's status changes to broadcasts and to the outside
                    // listener.
                    cacheLoader.setListener(cacheLoaderListener);

                    broadcastCacheLoadedAction(filename);

                    isLoading = false;
                    loadFilename = "";
                }
                return;
            }

            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME");
                if(filename != null && filename.equals(loadFilename)) {
                    broadcastCachedCanceledAction(filename);

                    isLoading = false;
                    loadFilename = "";
                }
                return;
            }

            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME");
                if(filename != null && filename.equals(loadFilename)) {
                    broadcastCacheErrorAction();

                    isLoading = false;
                    loadFilename = "";
                }
            }
        }
    }

    /**
     * Starts the AudioCacheLoader service with only the file name; the map itself arrives in the
     * LOADED broadcast handled above. Nothing loads once cacheLoader is null after onDestroy, and
     * a repeated call for the name already loading is ignored.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0 && cacheLoader != null) {
            if(!filename.equals(loadFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME", filename);

                isLoading = true;
                loadFilename = filename;

                this.startService(loadIntent);

                // Clears the waiting switch when it is the file now being loaded, so the saver
                // receiver does not start the same load a second time.
                if(filename.equals(pendingJobFilename))
                    pendingJobFilename = "";
            }
        }
    }

    /**
     * Three cases. If no file is loaded yet, the new file loads directly. If a different file is
     * loaded, it is saved first and the new name waits in pendingJobFilename for the saver
     * receiver. If the same file is loaded, any waiting switch is cancelled. An empty name does
     * nothing; a null name throws NullPointerException on length().
     */
    public final void switchCache(String filename) {
        if(filename.length() > 0) {
            if(this.filename == null || this.filename.length() == 0) {
                loadCache(filename);
            }
            else if(!filename.equals(this.filename)) {
                // If a save of the current file is already running, saveCache starts nothing new,
                // and the reply to that running save starts this load instead.
                pendingJobFilename = filename;
                saveCache(this.filename);
            }
            else {
                pendingJobFilename = "";
            }
        }
    }

    //
    // CacheLoader method implementation
    //
    @Override
    public final void setListener(CacheListener listener) {
        // Stores only the outside listener; the map keeps cacheLoaderListener, which forwards each
        // change to this one.
        cacheListener = listener;
    }

    /**
     * From here on, each forwarding method returns a neutral value when cacheLoader is null, as it
     * is after onDestroy: false, CacheItem.empty(), NONE or an empty string. The setters do
     * nothing in that case.
     */
    @Override
    public final boolean containsItem(String from) {
        boolean isInCache = false;

        if(cacheLoader != null)
            isInCache = cacheLoader.containsItem(from);

        return isInCache;
    }

    @Override
    public final CacheItem getCacheItem(String from) {
        CacheItem cacheItem = CacheItem.empty();

        if(cacheLoader != null)
            cacheItem = cacheLoader.getCacheItem(from);

        return cacheItem;
    }

    @Override
    public final CacheState getItemStatus(String from) {
        CacheState cacheState = CacheState.NONE;

        if(cacheLoader != null)
            cacheState = cacheLoader.getItemStatus(from);

        return cacheState;
    }

    @Override
    public final void setItemStatus(String from, CacheState state) {
        if(cacheLoader != null)
            cacheLoader.setItemStatus(from, state);
    }

    @Override
    public final void setItemPath(String from, String to) {
        if(cacheLoader != null)
            cacheLoader.setItemPath(from, to);
    }

    @Override
    public final void setItemSizeAndStatus(String from, int size, CacheState state) {
        if(cacheLoader != null)
            cacheLoader.setItemSizeAndStatus(from, size, state);
    }

    @Override
    public final void setItemSize(String from, int size) {
        if(cacheLoader != null)
            cacheLoader.setItemSize(from, size);
    }

    @Override
    public final boolean hasFile(String from) {
        boolean hasFile = false;

        if(cacheLoader != null)
            hasFile = cacheLoader.hasFile(from);

        return hasFile;
    }

    @Override
    public final void setItemComplete(String from, boolean completed) {
        if(cacheLoader != null)
            cacheLoader.setItemComplete(from, completed);
    }

    @Override
    public final String getFilePath(String from) {
        String filePath = "";

        if(cacheLoader != null)
            filePath = cacheLoader.getFilePath(from);

        return filePath;
    }

    @Override
    public final String createFilePath(String from) {
        String filePath = "";

        if(cacheLoader != null)
            filePath = cacheLoader.createFilePath(from);

        return filePath;
    }

    @Override
    public final String getTempPath(String from) {
        String tempPath = "";

        if(cacheLoader != null)
            tempPath = cacheLoader.getTempPath(from);

        return tempPath;
    }

    @Override
    public final String getCacheDirPath() {
        String cacheDir = "";

        if(cacheLoader != null)
            cacheDir = cacheLoader.getCacheDirPath();

        return cacheDir;
    }
    //
    // *END* CacheLoader method implementation
    //

    //
    // AudioCacheService method
    //
    public final boolean downloadItem(final String from, boolean overwrite, boolean autoplay) {
        // Returns false only when there is no map, the URI is null or empty, or storage is
        // unavailable. True means the file was already present or a download was handed to
        // FileDownloader, not that the download succeeded.
        boolean isOK = true;

        if(cacheLoader != null && from != null && from.length() > 0) {
            boolean hasFile = false;

            // An entry that records a file counts only if that file still exists on disk; if it
            // was removed, hasFile stays false and the item is downloaded again. With overwrite
            // set, this check is skipped.
            if(!overwrite && cacheLoader.hasFile(from)) {
                String filePath = cacheLoader.getFilePath(from);

                File file = new File(filePath);
                hasFile = file.exists();
                if(hasFile) {
                    // The item is marked READY and announced with ALREADY_IN_CACHE. The broadcast
                    // carries the local path and the autoplay flag, so a receiver can start
                    // playback without a download.
                    setItemStatus(from, CacheState.READY);

                    Intent downloaded = new Intent();
                    downloaded.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", from);
                    downloaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TO_PATH", filePath);
                    downloaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloaded);

                    isOK = true;
                }
            }

            if(!hasFile) {
                if(CachePreferences.isStorageAvailable()) {
                    setItemStatus(from, CacheState.QUEUED);

                    // The cache directory is created before the path is made. mkdirs returns false
                    // when the directory already exists, and that result is ignored.
                    new File(cacheLoader.getCacheDirPath()).mkdirs();
                    // The path is created, stored in the item, then read back with getFilePath for
                    // TO_PATH, so the downloader is given the path the map records.
                    String filePath = cacheLoader.createFilePath(from);
                    setItemPath(from, filePath);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", from);
                    downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TO_PATH", cacheLoader.getFilePath(from));
                    downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", autoplay);
                    // overwrite only decides whether the existing-file check above runs; the
                    // downloader itself is always sent false.
                    downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.OVERWRITE", false);
                    ArrayList<String> texthtml = new ArrayList<>(); texthtml.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.UNACCEPTABLE_MIME_TYPES", texthtml);

                    startService(downloadIntent);

                    isOK = true;
                }
                else
                    isOK = false;
            }
        }
        else
            isOK = false;

        return isOK;
    }

    /**
     * Sends a cancel to FileDownloader only for an item in DOWNLOADING; QUEUED and every other
     * status do nothing. The downloader's CANCELLED broadcast, handled below, is what later sets
     * the item to CANCELLED.
     */
    public final void cancelDownload(final String from) {
        if(cacheLoader != null && from != null && from.length() > 0) {
            CacheState cacheState = cacheLoader.getItemStatus(from);
            if(cacheState != CacheState.QUEUED) {
                if(cacheState == CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", from);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true once storage is available and the item records a file, before the deletion
     * result is known; listeners learn the result from a DELETED or ERROR broadcast sent by the
     * callback. Returns false when there is no map, the URI is null or empty, storage is
     * unavailable or no file is recorded.
     */
    public final boolean deleteItem(final String from) {
        boolean isOK = false;

        if(cacheLoader != null && from != null && from.length() > 0) {
            if(CachePreferences.isStorageAvailable() && cacheLoader.hasFile(from)) {
                final String filePath = cacheLoader.getFilePath(from);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if(file.exists()) {
                        new FileDeleter(new FileDeleter.DeleteListener() {
                            @Override
                            public void onDeleted(boolean isDeleted) {
                                // On success the entry is kept but loses its completed flag and
                                // returns to READY, the same state a missing file gets below. On
                                // failure only the error broadcast is sent, naming the path, and
                                // the item is left as it was.
                                if (isDeleted) {
                                    setItemComplete(from, false);
                                    setItemStatus(from, CacheState.READY);

                                    broadcastDeleteFileAction(from, filePath);
                                }
                                else
                                    broadcastDeleteErrorAction(from, (getString(R.string.unable_to_delete_file, filePath)));
                            }
                        }).execute(new String[]{filePath});
                    }
                    else {
                        // The file is already gone from disk, so the entry is reset to match
                        // without starting a deleter and without any broadcast.
                        setItemComplete(from, false);
                        setItemStatus(from, CacheState.READY);
                    }
                }
                isOK = true;
            }
        }

        return isOK;
    }
    //
    // *END* AudioCacheService method
    //

    //
    // FileDownloader intent service handler
    //
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each downloader event changes an item only when its URI is in the current map.
            // Events for URIs that are not in the current map, such as items of a map replaced by
            // a load, are ignored.
            String action = intent.getAction();

            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI");
                if(fromPath != null && fromPath.length() > 0 && cacheLoader.containsItem(fromPath)) {
                    String toPath = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TO_PATH");

                    setItemStatus(fromPath, CacheState.DOWNLOADING);

                    broadcastItemDownloadingAction(fromPath, toPath);
                }
            }

            // Marks the item complete before setting DOWNLOADED. It reads autoplay from the
            // downloader's broadcast, defaulting to false, and passes it on in the AudioCache
            // DOWNLOADED broadcast.
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI");
                if(fromPath != null && fromPath.length() > 0 && cacheLoader.containsItem(fromPath)) {
                    String toPath = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TO_PATH");

                    setItemComplete(fromPath, true);
                    setItemStatus(fromPath, CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);

                    broadcastItemDownloadedAction(fromPath, toPath, autoplay);
                }
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI");
                if(fromPath != null && fromPath.length() > 0 && cacheLoader.containsItem(fromPath)) {
                    setItemStatus(fromPath, CacheState.CANCELLED);
                }
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI");
                if(fromPath != null && fromPath.length() > 0 && cacheLoader.containsItem(fromPath)) {
                    setItemStatus(fromPath, CacheState.ERROR);

                    // A missing or empty message sends the no-argument error broadcast instead,
                    // whose FILE extra is an empty string.
                    String error = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if(error != null && error.length() > 0)
                        broadcastCacheErrorAction(error);
                    else
                        broadcastCacheErrorAction();
                }
            }
        }
    }

    //
    // Service broadcast
    //
    final void broadcastItemStatusAction(String fromPath, CacheState cacheState) {
        // The status is sent as the enum constant's name, so a receiver needs CacheState.valueOf
        // to get the constant back.
        Intent generic = new Intent();
        generic.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.broadcast.STATUS_CHANGE");
        generic.addCategory(Intent.CATEGORY_DEFAULT);
        generic.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATUS", cacheState.name());
        generic.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILE", fromPath);
        sendBroadcast(generic);
    }

    final void broadcastItemDownloadingAction(String fromPath, String toPath) {
        Intent generic = new Intent();
        generic.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.broadcast.DOWNLOADING");
        generic.addCategory(Intent.CATEGORY_DEFAULT);
        generic.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", fromPath);
        generic.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TO_PATH", toPath);
        sendBroadcast(generic);
    }

    final void broadcastItemDownloadedAction(String fromPath, String toPath, boolean autoplay) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", fromPath);
        downloaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TO_PATH", toPath);
        downloaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
    }

    /**
     * Sent from the deleter callback after a successful delete, with the item URI and the path
     * that was removed.
     */
    final void broadcastDeleteFileAction(String fromPath, final String filePath) {
        Intent deleted = new Intent();
        deleted.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", fromPath);
        deleted.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TO_PATH", filePath);
        AudioCacheService.this.sendBroadcast(deleted);
    }

    /**
     * Uses the same ERROR action as the cache errors but fills ERROR_MESSAGE and puts the item URI
     * in FILE. A receiver of ERROR can therefore get either layout.
     */
    final void broadcastDeleteErrorAction(String fromPath, String errorMessage) {
        Intent error = new Intent();
        error.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE", errorMessage);
        error.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILE", fromPath);
        sendBroadcast(error);
    }

    /**
     * The saver and loader receivers both use this broadcast, so it does not say which of the two
     * was cancelled; only the file name is sent.
     */
    final void broadcastCachedCanceledAction(String filename) {
        Intent generic = new Intent();
        generic.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.broadcast.CANCELLED");
        generic.addCategory(Intent.CATEGORY_DEFAULT);
        generic.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME", filename);
        sendBroadcast(generic);
    }

    /**
     * Sent only after the new map is in place and its listener is attached, so a receiver that
     * queries the service sees the loaded items.
     */
    final void broadcastCacheLoadedAction(String filename) {
        Intent loaded = new Intent();
        loaded.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME", filename);
        sendBroadcast(loaded);
    }

    /**
     * Sent before the save state is cleared and before any waiting load starts.
     */
    final void broadcastCacheSavedAction(String filename) {
        Intent saved = new Intent();
        saved.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME", filename);
        sendBroadcast(saved);
    }

    // The downloader's error message travels in the FILE extra
    final void broadcastCacheErrorAction(String errorMessage) {
        Intent error = new Intent();
        error.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILE", errorMessage);
        sendBroadcast(error);
    }

    /**
     * Used when there is no message: for saver and loader errors, and for downloader errors that
     * carry no text.
     */
    final void broadcastCacheErrorAction() {
        Intent error = new Intent();
        error.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILE", "");
        sendBroadcast(error);
    }
    //
    // *END* Service broadcast
    //

    //
    // AudioCacheService service life cycle
    //
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A fresh map replaces a missing map or the shared EMPTY instance, so items are never
        // added to EMPTY. The listener is attached in either case.
        if(cacheLoader == null || cacheLoader == AudioCacheMap.EMPTY)
            cacheLoader = new AudioCacheMap();
        cacheLoader.setListener(cacheLoaderListener);

        // Each receiver is registered at most once per instance because of the null checks;
        // onDestroy unregisters and nulls the same three.
        if(fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
                registerAppReceiver(fileDownloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, saveFilter);

                isSaving = false;
                saveFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loadFilter);

                isLoading = false;
                loadFilename = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) a receiver registered at runtime must state whether it is exported;
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Older releases use the
     * two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance does not see the
        // reply to that save; the map goes to the saver inside the intent.
        if(fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            isSaving = false;
            saveFilename = "";
        }

        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            isLoading = false;
            loadFilename = "";
        }

        // Writes the current map back to the file it was loaded from. It does nothing if no file
        // was ever loaded, because filename is then empty. saveFilename was just cleared, so this
        // save is not skipped as a repeat of one still running.
        saveCache(filename);

        if(cacheLoader != null)
            cacheLoader.setListener(null);
        // From here on, the CacheLoader methods, downloadItem, deleteItem, loadCache and saveCache
        // all see null and do nothing or return their neutral values.
        cacheLoader = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM have empty bodies; sending either one only starts the service,
        // running onCreate if it is not already running.
        if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.START".equals(action)) {
        }
        else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.SAVE_CACHE".equals(action)) {
            String saveFilename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name, for both
            // saving and loading.
            saveCache(saveFilename != null && saveFilename.length() > 0 ? saveFilename : "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz_cache.dat");
        }
        else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.LOAD_CACHE".equals(action)) {
            String loadFilename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME");
            // Unlike switchCache, this loads directly without saving the current map first.
            loadCache(loadFilename != null && loadFilename.length() > 0 ? loadFilename : "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz_cache.dat");
        }
        else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.SET_ITEM".equals(action)) {
        }
        else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD".equals(action)) {
            String fromPath = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
            downloadItem(fromPath, overwrite, autoplay);
        }
        else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE".equals(action)) {
            String fromPath = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI");
            deleteItem(fromPath);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless start intents are still pending.
        return START_NOT_STICKY;
    }
    //
    // *END* AudioCacheService service life cycle
    //
}
