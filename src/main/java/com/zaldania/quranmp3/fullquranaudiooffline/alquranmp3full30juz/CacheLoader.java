package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.CacheItem.CacheState;

/**
 * Access to the audio cache entries, keyed by the track's URI ("from").
 */
public interface CacheLoader {
    void setListener(CacheListener listener);

    boolean containsItem(String from);

    CacheItem getCacheItem(String from);

    CacheState getItemStatus(String from);

    /** Sets the state, adding the entry when the cache does not hold it yet. */
    void setItemStatus(String from, CacheState state);

    /** Sets where the track's file goes, adding the entry when needed. */
    void setItemPath(String from, String to);

    void setItemSizeAndStatus(String from, int size, CacheState state);

    void setItemSize(String from, int size);

    /** True when the entry records a file path (the file itself may be gone). */
    boolean hasFile(String from);

    void setItemComplete(String from, boolean completed);

    /** The recorded file path, "" when there is none. */
    String getFilePath(String from);

    /** A new path in the cache folder for the track's file. */
    String createFilePath(String from);

    /** The path the file is written to while it downloads. */
    String getTempPath(String from);

    /** The cache folder. (Context.getCacheDir() returns a File, hence the name.) */
    String getCacheDirPath();
}
