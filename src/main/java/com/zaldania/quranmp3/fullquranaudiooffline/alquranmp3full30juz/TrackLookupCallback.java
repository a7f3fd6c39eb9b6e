/*
 * Passes a remote metadata lookup result for one item to the activity's track info dialog; on
 * error, it only records the failed url.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Receives the result of a remote track metadata lookup for an {@link AudioItem}.
 */
final class TrackLookupCallback implements RemoteTrackInfoTask.Listener {
    final Audio305482 activity;
    final AudioItem item;

    TrackLookupCallback(Audio305482 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        activity.showTrackInfoDialog(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 store the url; any other code leaves lastFailedUrl unchanged.
        switch (code) {
        case -1:
        case -3:
            activity.lastFailedUrl = url;
            break;
        }
    }
}
