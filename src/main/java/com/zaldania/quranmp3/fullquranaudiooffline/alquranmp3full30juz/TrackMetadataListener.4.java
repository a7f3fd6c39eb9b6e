/*
 * Passes a RemoteTrackInfoTask result, together with its AudioItem, on to Audio305716, and on
 * error keeps the returned html only for certain statuses.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackMetadataListener implements RemoteTrackInfoTask.Listener {

    final Audio305716 owner;
    final AudioItem item;

    TrackMetadataListener(Audio305716 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        Audio305716.access$3100(owner, item, metadata);
    }

    @Override
    public final void onError(String html, int errStatus) {
        // Only statuses -1 and -3 store the html in lastBadHtml; any other status is dropped and
        // leaves the earlier value in place.
        switch (errStatus) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
        }
    }
}
