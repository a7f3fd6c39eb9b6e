package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305454$16 implements RemoteTrackInfoTask.Listener {
    final Audio305454 this$0;
    final AudioItem val$item;

    Audio305454$16(Audio305454 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackMetadata track) {
        // Forwards the loaded track together with the item captured at construction.
        this$0.showTrackInfo(val$item, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadUrl; every other code is ignored.
        switch (code) {
            case -3:
            case -1: {
                this$0.lastBadUrl = message;
                break;
            }
            default: {
                break;
            }
        }
    }

}
