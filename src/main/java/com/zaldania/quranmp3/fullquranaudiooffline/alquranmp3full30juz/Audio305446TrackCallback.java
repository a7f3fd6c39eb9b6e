/*
 * Receives the outcome of a remote track-info lookup for one AudioItem on behalf of Audio305446: a
 * result is passed on with its item to showTrackInfo, and some errors record the failing url.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305446TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305446   audio;
    final AudioItem    item;

    Audio305446TrackCallback(Audio305446 a305446, AudioItem track) {
        audio       = a305446;
        item    = track;
    }

    @Override
    public final void onResult(TrackMetadata trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 record the failing url in lastBadHtml. All other statuses are
        // ignored.
        switch (status) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
