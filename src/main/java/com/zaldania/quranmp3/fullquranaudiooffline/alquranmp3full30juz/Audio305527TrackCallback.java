/*
 * Binds a lookup result to one activity and item: metadata goes to the activity's track-info
 * dialog, and errors -3 and -1 record the failing URI.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305527TrackCallback implements RemoteTrackInfoTask.Listener
{

    final Audio305527 activity;
    final AudioItem item;

    Audio305527TrackCallback(Audio305527 owner, AudioItem audioItem)
    {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata meta)
    {
        activity.showTrackInfoDialog(item, meta);
    }

    @Override
    public final void onError(String uri, int error)
    {
        switch (error)
        {
        case -3:
        case -1:
            activity.lastBadHtml = uri;
            break;
        // Other error codes change nothing.
        default:
            break;
        }
    }
}
