/*
 * Receives the outcome of a remote track-info lookup for one activity and item: a result goes to
 * showTrackInfo, and an error only records its message for some codes.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305471TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305471 audio;
    final AudioItem item;

    Audio305471TrackCallback(Audio305471 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackinfo) {
        // The item captured at construction is passed, not whichever track is current when the
        // result arrives.
        audio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String errMsg, int errCode) {
        // Only error codes -3 and -1 keep the message in trackInfoError. Every other code is
        // ignored here.
        switch (errCode) {
            case -3:
            case -1:
                audio.trackInfoError = errMsg;
                break;
            default:
                break;
        }
    }
}
