/*
 * Passes the result of a remote track-info lookup for one AudioItem to the Audio305710 activity: a
 * result shows the track metadata, and error codes -3 and -1 keep the returned HTML on the
 * activity.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305710TrackCallback implements com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.RemoteTrackInfoTask.Listener
{

    final Audio305710 activity;
    final AudioItem item;

    Audio305710TrackCallback(Audio305710 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch (code)
        {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;

        // All other error codes are ignored.
        default:
            break;
        }
    }
}
