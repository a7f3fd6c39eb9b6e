/*
 * Passes a remote track-info result to Audio305508.showTrackInfo along with the item it was built
 * for. On an error with status -1 or -3 it stores the message in lastBadHtml, and it ignores other
 * codes.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305508TrackCallback implements RemoteTrackInfoTask.Listener {
    Audio305508TrackCallback(Audio305508 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                audio.lastBadHtml = message;
                break;
            default:
                break;
        }
    }

    final Audio305508 audio;
    final AudioItem item;
}
