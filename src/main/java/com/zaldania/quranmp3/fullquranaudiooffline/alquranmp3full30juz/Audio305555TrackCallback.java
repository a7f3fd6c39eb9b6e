package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Passes a track-info result to showTrackInfo for the AudioItem given at construction.
 */
final class Audio305555$16 implements RemoteTrackInfoTask.Listener {

    final Audio305555 this$0;
    final AudioItem val$a;

    Audio305555$16(Audio305555 audio305555, AudioItem audioItem) {
        this.this$0 = audio305555;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$a, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Codes -3 and -1 store the message in lastBadHtml. Code -2 and any other code are
        // ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = str;
                return;
            case -2:
            default:
                return;
        }
    }
}
