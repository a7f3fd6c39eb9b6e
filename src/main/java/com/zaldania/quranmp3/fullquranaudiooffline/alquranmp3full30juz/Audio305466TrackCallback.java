package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Resolve callback for one track item. The result is handed to showTrackInfo along with the item.
 */
final class Audio305466$16 implements RemoteTrackInfoTask.Listener {
    final Audio305466 this$0;
    final AudioItem val$trackItem;

    Audio305466$16(Audio305466 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$trackItem = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this.this$0.showTrackInfo(this.val$trackItem, result);
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            // Only statuses -3 and -1 keep the html in lastFailedUrl. Every other status is ignored.
            case -3:
            case -1:
                this.this$0.lastFailedUrl = html;
                return;
            default:
                return;
        }
    }
}
