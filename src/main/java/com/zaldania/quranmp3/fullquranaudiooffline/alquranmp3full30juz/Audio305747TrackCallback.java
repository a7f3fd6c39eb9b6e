/*
 * Listens to a RemoteTrackInfoTask for one activity and item. A result is passed with that item to
 * showTrackInfoDialog, while an error never opens a dialog and at most records its message in
 * lastBadHtml.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305747TrackCallback implements com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.RemoteTrackInfoTask.Listener
{

    final Audio305747 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
        activity.showTrackInfoDialog(item, trackMetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        // Only these two error codes keep the message in lastBadHtml. All other codes are
        // ignored.
        case -1:
        case -3: 
            activity.lastBadHtml = s;
            break;
        }
    }

    Audio305747TrackCallback(Audio305747 audio305747, AudioItem audioItem)
    {
        activity = audio305747;
        item = audioItem;
    }
}
