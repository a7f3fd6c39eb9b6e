/*
 * Passes remote metadata to the activity's showTrackInfo along with the item this callback was
 * built for. On error, it may keep the response text.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305641TrackCallback
    implements RemoteTrackInfoTask.Listener
{

    final Audio305641 activity;
    final AudioItem audioItem;

    @Override
    public final void onError(String response, int errorCode)
    {
        switch (errorCode)
        {
        // Any code other than -3 or -1 returns at once, so lastBadHtml keeps whatever value it
        // held before.
        default:
            return;

        case -3:
        case -1:
            activity.lastBadHtml = response;
            break;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
        activity.showTrackInfo(audioItem, trackMetadata);
    }

    Audio305641TrackCallback(Audio305641 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }
}
