/*
 * RemoteTrackInfoTask listener bound to one AudioItem: a result is passed with that item to
 * owner.showTrackInfo, and for error codes -1 and -3 the error text is stored in
 * owner.lastBadHtml, while other codes are ignored.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305559TrackCallback
        implements RemoteTrackInfoTask.Listener {

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -1:
                owner.lastBadHtml = s;
                break;

            case -3:
                owner.lastBadHtml = s;
                break;
        }
    }

    final Audio305559 owner;

    final AudioItem item;

    Audio305559TrackCallback(Audio305559 originatingclass, final AudioItem audioitem) {
        owner = originatingclass;
        item = audioitem;
    }
}
