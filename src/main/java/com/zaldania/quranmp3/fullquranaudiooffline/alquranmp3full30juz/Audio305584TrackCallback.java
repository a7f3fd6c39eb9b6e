/*
 * Passes a remote lookup result for one item to the activity's showTrackInfo, and on error stores
 * the returned html only for the codes the switch lets through.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305584TrackCallback
implements RemoteTrackInfoTask.Listener {
    final Audio305584 audio;
    final AudioItem item;

    Audio305584TrackCallback(Audio305584 audio305584, AudioItem audioItem) {
        this.audio = audio305584;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    /**
     * Only error codes -3 and -1 fall through to record the html. Every other code is ignored.
     */
    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        // This line is reached only by falling out of the -3 or -1 labels, which have no
        // statements of their own.
        this.audio.lastBadHtml = html;
    }
}
