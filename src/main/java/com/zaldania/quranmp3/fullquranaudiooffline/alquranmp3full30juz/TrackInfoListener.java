package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Receives the tags found by AssetTrackInfoTask or RemoteTrackInfoTask on the UI thread. info is
 * null when the lookup failed (file not readable or not reachable).
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
