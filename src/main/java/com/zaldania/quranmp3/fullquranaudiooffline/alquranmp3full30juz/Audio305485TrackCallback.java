/*
 * Listener for a RemoteTrackInfoTask. A result is handed to activity.showTrackInfo together with
 * the item this callback was made for.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305485TrackCallback
    implements RemoteTrackInfoTask.Listener
{

    final Audio305485 activity;
    final AudioItem item;

    Audio305485TrackCallback(Audio305485 audio305485, AudioItem audioitem)
    {
        activity = audio305485;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 store the failing URL in lastBadHtml; any other code is ignored.
        switch(code)
        {
        case -3: 
        case -1: 
            activity.lastBadHtml = url;
            break;

        default:
            break;
        }
    }
}
