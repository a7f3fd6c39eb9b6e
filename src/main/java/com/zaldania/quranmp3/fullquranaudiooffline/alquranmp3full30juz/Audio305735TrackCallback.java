/*
 * Listener bound to one item for a remote metadata lookup. A result is passed with that item to
 * the activity's showTrackInfo, and an error never displays anything and at most records the URL.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305735TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305735 activity;
    final AudioItem audioItem;

    Audio305735TrackCallback(Audio305735 audio, AudioItem item) {
        activity = audio;
        audioItem = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL in lastBadUrl; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadUrl = url;
                break;
        }
    }
}
