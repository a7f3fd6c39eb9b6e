/*
 * Forwards a RemoteTrackInfoTask result to the activity's showTrackInfo, together with the item
 * the callback was built for.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305441TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305441 activity;
    final AudioItem item;
    
    Audio305441TrackCallback(final Audio305441 param, final AudioItem audioItem) {
        super();
        
        activity = param;
        item = audioItem;
    }
    
    @Override
    public final void onResult(final TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(final String url, final int result) {
        // Only result codes -3 and -1 record the failing URL in lastBadUrl; every other code is
        // ignored, and no dialog is shown for any error.
        switch (result) {
            case -3:
            case -1:
            {
                activity.lastBadUrl = url;
                break;
            }
            
            default:
            {
                break;
            }
        }
    }
}
