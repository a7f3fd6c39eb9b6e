/*
 * Receives the RemoteTrackInfoTask result for one captured item and passes a successful result to
 * the activity's showTrackInfo.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305682TrackCallback
implements RemoteTrackInfoTask.Listener {
    final /* synthetic */ Audio305682 activity;
    final /* synthetic */ AudioItem item;

    Audio305682TrackCallback(Audio305682 audio305682, AudioItem audioItem) {
        this.activity = audio305682;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String string2, int n) {
        // Case -3 has no break and falls into -1, so both store the message in lastBadHtml; any
        // other code is ignored.
        switch (n) {
            case -3: {
            }
            case -1: {
                this.activity.lastBadHtml = string2;
            }
        }
    }
}
