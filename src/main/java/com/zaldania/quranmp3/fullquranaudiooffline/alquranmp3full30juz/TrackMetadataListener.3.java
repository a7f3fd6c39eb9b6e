/*
 * Forwards a remote metadata result for the captured AudioItem to the activity's showTrackInfo.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackMetadataListener implements RemoteTrackInfoTask.Listener {
    final Audio305655 activity;
    final AudioItem audioItem;

    TrackMetadataListener(Audio305655 activity, AudioItem item) {
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void onResult(TrackMetadata meta) {
         activity.showTrackInfo(audioItem, meta);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -1 and -3 keep the message in lastBadHtml; every other code is ignored.
        switch (i) {
            default: break;
            case -1:
            case -3:    activity.lastBadHtml = s;   break;
        }
    }
}
