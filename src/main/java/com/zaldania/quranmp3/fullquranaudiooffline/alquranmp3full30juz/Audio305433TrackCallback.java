/*
 * Forwards a remote track-info result to the activity's showTrackInfo together with the item it
 * was fetched for.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305433TrackCallback implements RemoteTrackInfoTask.Listener
{
    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
        audio.showTrackInfo(item, trackMetadata);
    }
    @Override
    public final void onError(String htm, int code)
    {
        // Only codes -1 and -3 keep the returned text in lastBadHtml; other codes are ignored.
        switch (code)
        {
        case -1:
        case -3:
            audio.lastBadHtml = htm;
        }
    }

    final Audio305433 audio;
    final AudioItem item;
    Audio305433TrackCallback(Audio305433 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }
}
