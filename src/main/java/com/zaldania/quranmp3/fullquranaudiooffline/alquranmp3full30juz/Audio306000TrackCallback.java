package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * onError stores the HTML only for statuses -3 and -1. Any other status leaves lastSeenHtml as it
 * was.
 */
final class Audio306000TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio306000 outer;
    final AudioItem item;

    Audio306000TrackCallback(Audio306000 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            case -3:
                outer.lastSeenHtml = html;
                break;

            case -1:
                outer.lastSeenHtml = html;
                break;
        }
    }
}
