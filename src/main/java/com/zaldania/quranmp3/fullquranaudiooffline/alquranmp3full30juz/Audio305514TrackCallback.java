/*
 * Listener given to a RemoteTrackInfoTask for one AudioItem. A result goes to the activity's
 * showTrackInfo together with that item, while an error changes nothing on the activity except for
 * the two codes handled below.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305514TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305514 outer;
    final AudioItem item;

    Audio305514TrackCallback(Audio305514 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
    }
    
    @Override
    public final void onError(String badHtml, int errorCode) {
        // Keep the page text for these error codes
        switch (errorCode) {
        case -3:
        case -1:
            outer.lastBadHtml = badHtml;
            break;
        default:
            break;
        }
    }
}
