/*
 * Connects a RemoteTrackInfoTask to the activity for a single item. A result is handed to
 * showTrackInfo along with that item, and an error only records the returned HTML.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305659TrackCallback implements RemoteTrackInfoTask.Listener
{
    final Audio305659 activity;
    final AudioItem item;
    
    Audio305659TrackCallback(final Audio305659 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -1 and -3 store the HTML in lastBadHtml. Every other code is ignored, and
        // neither branch closes any dialog.
        switch (n) {
            case -1:
            case -3: {
                this.activity.lastBadHtml = lastBadHtml;
                break;
            }
            default: {
                break;
            }
        }
    }
}
