/*
 * Listener that hands fetched track metadata for one audio item to its Audio305601 owner, and on
 * error codes -3 or -1 stores the html argument as the owner's lastFailedUri.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305601TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305601 outer;
    final AudioItem    item;

    Audio305601TrackCallback(final Audio305601 outer, final AudioItem item) {
        this.outer = outer;
        this.item  = item;
    }
    
    @Override
	public final void onResult(final TrackMetadata result) {
        this.outer.showTrackInfo(this.item, result);
    }
    
    @Override
	public final void onError(final String html, final int code) {
        // Any other error code is ignored.
        switch(code) {
            case -3:
            case -1:
                outer.lastFailedUri = html;
                break;
        }
    }
}
