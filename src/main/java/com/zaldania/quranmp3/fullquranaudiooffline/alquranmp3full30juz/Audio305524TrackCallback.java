package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Anonymous inner class for RemoteTrackInfoTask.Listener to preserve item reference
final class Audio305524TrackCallback implements RemoteTrackInfoTask.Listener {
    final /* synthetic */ Audio305524 outer;
    final /* synthetic */ AudioItem item;

    Audio305524TrackCallback(Audio305524 audio_305524, AudioItem audioItem) {
        outer = audio_305524;
        item = audioItem;
    }

    /** Passes the task's result on to the activity. */
    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        outer.onTrackInfoReady(item, trackMetadata);
    }

    @Override
    public final void onError(String errorMessage, int statusCode) {
        // Only codes -3 and -1 store the message on the activity. Any other code is dropped
        // without a trace, and nothing else is updated here.
        switch (statusCode) {
            case -3:
            case -1:
                outer.lastBadHtml = errorMessage;
                break;
        }
    }
}
