package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Receives remote track info for one item and hands the metadata to the activity.
 */
final class Audio305747$16 implements com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.RemoteTrackInfoTask.Listener
{

    final Audio305747 activity;
    final AudioItem item;

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata)
    {
        Audio305747.showRemoteTrackInfo(activity, item, trackMetadata);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        // Only these two status codes keep the message as the track info error. All other codes
        // are ignored.
        case -1:
        case -3: 
            activity.trackInfoError = s;
            break;
        }
    }

    Audio305747$16(Audio305747 audio305747, AudioItem audioItem)
    {
        activity = audio305747;
        item = audioItem;
    }
}
