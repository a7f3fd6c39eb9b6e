/*
 * Passes a RemoteTrackInfoTask result straight to the owner's showTrackInfo. On error, codes -3
 * and -1 store the status string in the owner's lastBadUrl, and every other code is ignored.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackMetadataCallback implements RemoteTrackInfoTask.Listener {
    final Audio305631 owner;
    final AudioItem track;

    TrackMetadataCallback(Audio305631 audio, AudioItem audioItem) {
        this.owner = audio;
        this.track = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.owner.showTrackInfo(this.track, metadata);
    }

    @Override
    public final void onError(String status, int code) {
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadUrl = status;
                return;
            default:
                return;
        }
    }
}
