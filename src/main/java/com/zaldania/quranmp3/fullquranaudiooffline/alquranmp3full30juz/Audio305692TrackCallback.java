/*
 * Passes the outcome of a remote track-info lookup for one item to Audio305692: metadata goes to
 * showTrackInfo with the same item, and error codes -3 and -1 store the html in lastFailedUri.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305692TrackCallback implements RemoteTrackInfoTask.Listener {

    Audio305692TrackCallback(Audio305692 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int httpStatusCode) {
        // Codes -3 and -1 fall through to keep the html in lastBadHtml. Every other code is
        // ignored.
        switch (httpStatusCode) {
            // Case -1 falls through to default, whose return ends the method either way.
            case -3: 
            case -1: 
                audio.lastFailedUri = html;

            default:
                return;
        }
    }

    final Audio305692 audio;
    final AudioItem item;
}
