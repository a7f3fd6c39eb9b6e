package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.os.Environment;

/**
 * Cache settings of the audio screens and AudioCacheService. Cached tracks live on external
 * storage, so caching is on exactly when that storage is mounted. The app offers no setting for
 * automatic downloads, so queued tracks are only downloaded on request.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return isStorageAvailable();
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
