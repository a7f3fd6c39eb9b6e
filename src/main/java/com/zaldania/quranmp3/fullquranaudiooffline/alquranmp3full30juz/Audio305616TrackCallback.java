/*
 * Passes a RemoteTrackInfoTask outcome for one AudioItem to Audio305616: results go to
 * showTrackInfo, and certain errors record their URL.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305616TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305616 audio;
    final AudioItem item;

    Audio305616TrackCallback(Audio305616 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only error types -3 and -1 store the URL in lastBadHtml; any other type is ignored.
        switch (errorType) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
