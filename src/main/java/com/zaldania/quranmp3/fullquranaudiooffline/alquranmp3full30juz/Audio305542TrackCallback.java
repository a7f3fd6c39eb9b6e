/*
 * Passes the outcome of a remote track-info lookup for one AudioItem to the Audio305542 activity:
 * a result goes to showTrackInfo.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305542TrackCallback
    implements RemoteTrackInfoTask.Listener
{

    Audio305542TrackCallback(Audio305542 audio305542, AudioItem audioitem)
    {
        activity = audio305542;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the error string in lastBadHtml; any other code leaves the
        // activity unchanged.
        switch (i)
        {
        default:
            return;

        case -3:
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
    }

    final Audio305542 activity;
    final AudioItem item;
}
