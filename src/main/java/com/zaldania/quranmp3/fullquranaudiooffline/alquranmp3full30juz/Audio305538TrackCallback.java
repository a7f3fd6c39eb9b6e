/*
 * Passes the remote lookup outcome for one item to Audio305538. A result goes to showTrackInfo
 * with the captured item, and an error may set lastBadHtml.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305538TrackCallback
implements RemoteTrackInfoTask.Listener
{
    final Audio305538 activity;
    /**
     * Item captured at creation and handed back with each result.
     */
    final AudioItem item;

    Audio305538TrackCallback(Audio305538 audio3055, AudioItem audioItem)
    {
        activity = audio3055;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int response)
    {
        // Only response codes -3 and -1 record the message; any other code is dropped.
        switch(response)
        {
            case -3:
            case -1:
                // No break is needed, because this is the last statement; other codes match no
                // case and skip it.
                activity.lastBadHtml = message;
        }
    }
}
