/*
 * Passes the results of a remote track-info lookup for one item to Audio305681. A result shows
 * that item's track info. Error codes -3 and -1 store the message as lastFailedUri, and other
 * codes are ignored.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305681TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305681 outer;
    final AudioItem item;

    Audio305681TrackCallback(Audio305681 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        switch(errorCode) {
            case -3:
            case -1:
                this.outer.lastFailedUri = message;
        }
    }
}
