/*
 * Lookup listener for one item: a result goes to the activity's showTrackInfo with that item, and
 * error codes -1 and -3 keep the returned HTML on the activity.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305594TrackCallback implements RemoteTrackInfoTask.Listener
{
    final Audio305594 outer;
    final AudioItem item;

    Audio305594TrackCallback(Audio305594 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;

            // Other codes change nothing on the activity.
            default:
                break;
        }
    }
}
