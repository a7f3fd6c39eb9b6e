/*
 * Passes a RemoteTrackInfoTask result to owner.showTrackInfo along with the item. On an error with
 * code -1 or -3 it stores the message in owner.lastBadHtml, and it ignores any other code.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305664TrackCallback
    implements RemoteTrackInfoTask.Listener
{
    final Audio305664 owner;
    final AudioItem item;

    Audio305664TrackCallback(Audio305664 audio305664, AudioItem audioitem)
    {
        owner = audio305664;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case -1: 
        case -3: 
            owner.lastBadHtml = s;
            break;
        }
    }
}
