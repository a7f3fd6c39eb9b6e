/*
 * Routes a remote track-info lookup for one AudioItem back to its Audio305604: a result goes to
 * showTrackInfo with the stored item, and some errors keep their HTML on it.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305604RemoteCallback implements RemoteTrackInfoTask.Listener {
    final Audio305604 outer;
    final AudioItem item;

    Audio305604RemoteCallback(Audio305604 audioMain, AudioItem item) {
        outer = audioMain;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int errorType) {
        // Only types -3 and -1 store the HTML; any other type leaves lastBadHtml as it was.
        switch (errorType) {
            case -3:
            case -1:
                // Remember the HTML that caused these errors.
                outer.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
