/*
 * Connects a remote track-info request to the activity: a successful lookup passes the item and
 * its metadata to showTrackInfo, while a failure shows nothing and only records its message in
 * lastBadUrl for particular error codes.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305454TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305454 activity;
    final AudioItem item;

    Audio305454TrackCallback(Audio305454 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata track) {
        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadUrl; every other code is ignored.
        switch (code) {
            case -3:
            case -1: {
                activity.lastBadUrl = message;
                break;
            }
            default: {
                break;
            }
        }
    }

}
