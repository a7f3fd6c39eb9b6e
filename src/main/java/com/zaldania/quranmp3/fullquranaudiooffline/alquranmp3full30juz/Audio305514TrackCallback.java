package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305514$16 implements RemoteTrackInfoTask.Listener {
    final Audio305514 this$0;
    final AudioItem val$item;

    Audio305514$16(Audio305514 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        // Passes the item captured at creation along with the metadata.
        this$0.showTrackInfo(val$item, trackMetadata);
    }
    
    @Override
    public final void onError(String badHtml, int errorCode) {
        // Keep the page text for these error codes
        switch (errorCode) {
        // Only codes -3 and -1 keep the page text. All other codes are ignored and leave
        // lastBadHtml unchanged.
        case -3:
        case -1:
            this$0.lastBadHtml = badHtml;
            break;
        default:
            break;
        }
    }
}
