package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Resolve callback for one track item. The result is handed to showTrackInfo along with the item.
 */
final class Audio305466TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305466 activity;
    final AudioItem trackItem;

    Audio305466TrackCallback(Audio305466 activity, AudioItem item) {
        this.activity = activity;
        this.trackItem = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this.activity.showTrackInfo(this.trackItem, result);
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            // Only statuses -3 and -1 keep the html in lastFailedUrl. Every other status is ignored.
            case -3:
            case -1:
                this.activity.lastFailedUrl = html;
                return;
            default:
                return;
        }
    }
}
