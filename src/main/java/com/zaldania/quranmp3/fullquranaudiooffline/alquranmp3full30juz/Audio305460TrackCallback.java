/*
 * Passes the result of a remote track lookup for one AudioItem to its Audio305460 owner: metadata
 * goes to showTrackInfo.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305460TrackCallback implements RemoteTrackInfoTask.Listener {
    final private Audio305460 owner;
    final private AudioItem item;

    Audio305460TrackCallback(final Audio305460 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int error) {
        // Only error codes -3 and -1 store the URL in lastFailedUrl; any other code falls through
        // and is ignored.
        switch (error) {
            case -3:
            case -1:
                // Remember the URL that failed
                owner.lastFailedUrl = url;
        }
    }
}
