package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Callback for a remote lookup of one item. A result is passed to showTrackInfo together with that
 * item.
 */
final class Audio305435TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305435 outer;
    final AudioItem item;

    Audio305435TrackCallback(Audio305435 audio305435playlistviewerActivity, AudioItem audioitem) {
        outer = audio305435playlistviewerActivity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackresult) {
        outer.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Any other code is dropped.
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;

            default:
                break;
        }
    }
}
