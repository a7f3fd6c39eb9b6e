/*
 * Receives the outcome of a RemoteTrackInfoTask for one AudioItem on behalf of an Audio305589
 * activity: a result is passed to showTrackInfo together with that item, and errors with code -3
 * or -1 keep their message in lastBadHtml.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305589TrackCallback
implements RemoteTrackInfoTask.Listener {
    final Audio305589 activity;
    final AudioItem audio;

    Audio305589TrackCallback(Audio305589 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audio = audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = message;
                break;
            }
            // Any other error code leaves the activity unchanged.
            default:
                break;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.audio, trackMetadata);
    }
}
