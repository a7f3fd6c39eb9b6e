/*
 * Adapts RemoteTrackInfoTask results to the activity. A result is forwarded with the item to
 * showTrackInfo, and an error only records its message.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackMetadataListener implements RemoteTrackInfoTask.Listener {
    // --- Members
    final Audio305562 activity;
    final AudioItem item;

    // --- Constructor
    TrackMetadataListener(Audio305562 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // implement the Listener interface
    @Override
    public final void onResult(TrackMetadata meta) {
        activity.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String message, int exceptionReason) {
        // Only reasons -3 and -1 keep the message in lastBadHtml. Any other reason is dropped with
        // no change to the activity.
        switch (exceptionReason) {
            case -3:
            case -1: {
                activity.lastBadHtml = message;
                break;
            }
        }
    }
}
