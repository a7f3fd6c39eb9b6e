/*
 * Relays the outcome of a remote track-info lookup to the activity it was built with. A result
 * goes to showTrackInfo along with the stored item. An error at most records its message on the
 * activity, and this class shows nothing for it.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class RemoteTrackInfoCallback implements RemoteTrackInfoTask.Listener {
    final Audio305560 activity;
    final AudioItem item;

    RemoteTrackInfoCallback(Audio305560 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int cause) {
        // Only causes -3 and -1 keep the message in lastBadHtml. Any other cause is ignored.
        switch(cause) {
        case -3:
        case -1:
            activity.lastBadHtml = message;
            break;
        default:
            break;
        }
    }
}
