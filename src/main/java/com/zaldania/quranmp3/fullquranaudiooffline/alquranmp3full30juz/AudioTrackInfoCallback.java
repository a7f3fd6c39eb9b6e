/*
 * Hands the metadata from a remote track-info lookup for one item to the activity to display.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class AudioTrackInfoCallback implements RemoteTrackInfoTask.Listener {

    final Audio305740 activity;
    final AudioItem item;

    AudioTrackInfoCallback(Audio305740 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String result, int error) {
        switch (error) {
        // Only codes -3 and -1 keep the response text in lastBadHtml; any other code is dropped
        // without any change.
        case -3:
        case -1:
            // Keep the response for these error codes.
            activity.lastBadHtml = result;
            break;
        default:
            break;
        }
    }
}
