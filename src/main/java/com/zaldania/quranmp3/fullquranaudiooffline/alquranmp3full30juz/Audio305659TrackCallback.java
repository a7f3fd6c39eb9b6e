package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Receives the result of a RemoteTrackInfoTask for one AudioItem and passes the metadata, with
 * that item, to the outer Audio305659.
 */
final class Audio305659$16 implements RemoteTrackInfoTask.Listener
{
    final Audio305659 this$0;
    final AudioItem val$item;
    
    Audio305659$16(final Audio305659 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -1 and -3 keep the returned HTML in lastBadHtml; other codes are
        // ignored.
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = lastBadHtml;
                break;
            }
            default: {
                break;
            }
        }
    }
}
