package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305682$16
implements RemoteTrackInfoTask.Listener {
    final /* synthetic */ Audio305682 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio305682$16(Audio305682 audio305682, AudioItem audioItem) {
        this.this$0 = audio305682;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$a, trackMetadata);
    }

    @Override
    public final void onError(String string2, int n) {
        // Case -3 has no break and falls through to -1, so both codes store the error text. Other
        // codes are ignored.
        switch (n) {
            case -3: {
            }
            case -1: {
                this.this$0.lastBadHtml = string2;
            }
        }
    }
}
