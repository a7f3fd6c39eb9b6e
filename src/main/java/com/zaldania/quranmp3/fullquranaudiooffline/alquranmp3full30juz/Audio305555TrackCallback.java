/*
 * Receives the result of a remote track lookup for one audio item and passes the metadata to the
 * activity's showTrackInfo.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305555TrackCallback implements RemoteTrackInfoTask.Listener {

    final Audio305555 activity;
    final AudioItem item;

    Audio305555TrackCallback(Audio305555 audio305555, AudioItem audioItem) {
        this.activity = audio305555;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // For codes -3 and -1 the text is kept in the activity's lastBadHtml; -2 and all other
        // codes are dropped, and no code shows anything.
        switch (i) {
            case -3:
            case -1:
                this.activity.lastBadHtml = str;
                return;
            case -2:
            default:
                return;
        }
    }
}
