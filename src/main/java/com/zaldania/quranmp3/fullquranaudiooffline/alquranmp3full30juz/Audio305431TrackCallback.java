/*
 * Bridges a remote track-info lookup back to the activity for one item: a result goes to
 * showStreamTrackInfo along with that item.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305431TrackCallback implements RemoteTrackInfoTask.Listener
{
    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
        audio.showStreamTrackInfo(item, trackMetadata);
    }
    @Override
    public final void onError(String htm, int code)
    {
        // Only codes -1 and -3 keep the returned text in lastBadHtml; any other error code is
        // ignored.
        switch (code)
        {
        case -1:
        case -3:
            audio.lastBadHtml = htm;
        }
    }

    final Audio305431 audio;
    final AudioItem item;
    Audio305431TrackCallback(Audio305431 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }
}
