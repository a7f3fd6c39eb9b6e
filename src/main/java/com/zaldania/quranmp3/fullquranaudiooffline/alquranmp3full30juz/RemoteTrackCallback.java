/*
 * Forwards remote track-info results to the owner: a result opens the track-info dialog for the
 * item, and an error with status -3 or -1 stores the failure text in lastBadHtml.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class RemoteTrackCallback implements RemoteTrackInfoTask.Listener {
    private final AudioItem item;
    private final Audio305487 owner;

    RemoteTrackCallback(Audio305487 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.owner.showTrackInfoDialog(this.item, metadata);
    }

    @Override
    public final void onError(String failureText, int statusCode) {
        // Any other status code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = failureText;
            default:
        }
    }
}
