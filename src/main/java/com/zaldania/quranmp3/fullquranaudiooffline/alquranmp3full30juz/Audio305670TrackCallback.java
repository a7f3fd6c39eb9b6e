package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305670$16 implements RemoteTrackInfoTask.Listener
{
    final Audio305670 this$0;
    final AudioItem val$item;

    Audio305670$16(Audio305670 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        // Passes the captured item along with the loaded metadata.
        this$0.showTrackInfo(val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. All other codes are ignored.
        switch (i)
        {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
