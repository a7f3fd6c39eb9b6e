/*
 * Bridges a remote track-info lookup to the activity: a result goes to showTrackInfo together with
 * the item, and an error only keeps its message in lastBadHtml for codes -3 and -1.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305619TrackCallback
implements RemoteTrackInfoTask.Listener {
    final Audio305619 activity;
    final AudioItem item;

    Audio305619TrackCallback(Audio305619 audio305619, AudioItem audioItem) {
        this.activity = audio305619;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3: 
            case -1: {
                // Keep the message for error codes -3 and -1.
                this.activity.lastBadHtml = message;
                break;
            }
            // Any other code is dropped without changing the activity.
            default:
                break;
        }
    }
}
