package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305735$16 implements RemoteTrackInfoTask.Listener {
    final Audio305735 this$0;
    final AudioItem val$a;

    Audio305735$16(Audio305735 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this$0.showTrackInfo(val$a, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL in lastBadUrl; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this$0.lastBadUrl = url;
                break;
        }
    }
}
