package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305454$16 implements TrackLoader.Listener {
    final Audio305454 this$0;
    final AudioItem val$item;

    Audio305454$16(Audio305454 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack track) {
        // Forwards the loaded track together with the item captured at construction.
        Audio305454.access$3100(this$0, val$item, track);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 keep the message in lastMessage; every other code is ignored.
        switch (code) {
            case -3:
            case -1: {
                this$0.lastMessage = message;
                break;
            }
            default: {
                break;
            }
        }
    }

}
