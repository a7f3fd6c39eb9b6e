package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.CacheItem.CacheState;

/**
 * Told of every state change of a cache entry; path is the track's URI.
 */
public interface CacheListener {
    void OnStatusChanged(String path, CacheState cacheState);
}
