package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * One track's entry in the audio cache: where its file goes, whether the file is complete, the
 * size (the screens reset it to 0 to restart a track) and the state shown in the list.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean complete;
    public String path = "";
    public int size;

    /** The shared entry returned for a track the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
