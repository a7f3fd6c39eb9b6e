/*
 * Forwards a remote track-info lookup for one item to the activity. A result goes to showTrackInfo
 * together with the item; an error with code -1 or -3 stores its message in lastBadHtml, and other
 * codes are ignored.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305670TrackCallback implements RemoteTrackInfoTask.Listener
{
    final Audio305670 activity;
    final AudioItem item;

    Audio305670TrackCallback(Audio305670 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
            case -3:
            case -1:
                activity.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
