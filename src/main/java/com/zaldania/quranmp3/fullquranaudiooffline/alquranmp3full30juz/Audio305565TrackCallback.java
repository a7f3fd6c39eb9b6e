/*
 * Listener for a RemoteTrackInfoTask tied to one AudioItem. A result is handed with the item to
 * showTrackInfo; an error only keeps the response text for two codes.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final
class Audio305565TrackCallback implements RemoteTrackInfoTask.Listener {

    final Audio305565 outer;

    final
    com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioItem item;

    Audio305565TrackCallback(Audio305565 audio, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioItem item) {
        super();
        this.item = item;
        this.outer = audio;
        return;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
        return;
    }

    @Override
    public final void onError(String html, int code) {
        // Keep the response for these error codes
        switch (code) {
            // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
                break;
            default:
        }
        return;
    }
}
