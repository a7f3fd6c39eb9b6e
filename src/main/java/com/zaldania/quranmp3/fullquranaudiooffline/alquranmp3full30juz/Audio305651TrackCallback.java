/*
 * Forwards remote track metadata to the owner for display and, on error codes -3 or -1, keeps the
 * returned HTML on the owner.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305651TrackCallback implements RemoteTrackInfoTask.Listener{
    final Audio305651 owner;
    final AudioItem item;

    Audio305651TrackCallback(Audio305651 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) { owner.showTrackInfo(item, metadata); }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html; break;
        }
    }
}
