/*
 * Passes a RemoteTrackInfoTask outcome to the Audio305591 screen: metadata goes to showTrackInfo
 * together with the item, and an error of level -3 or -1 stores its message in lastErrorHtml.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class RemoteTrackCallback implements RemoteTrackInfoTask.Listener
{
    RemoteTrackCallback(Audio305591 xref, AudioItem audioItem)
    {
        this.outer = xref;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata tm)
    {
        Audio305591.showTrackInfo(this.outer, this.item, tm);
    }

    @Override
    public final void onError(String msg, int level)
    {
        // Every other level is ignored.
        switch (level)
        {
            case -3:
            case -1:
                this.outer.lastErrorHtml = msg;
                default:
        }
    }

    private final Audio305591 outer;
    private final AudioItem item;
}
