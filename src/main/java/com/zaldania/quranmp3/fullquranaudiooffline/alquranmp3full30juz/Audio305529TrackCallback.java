/*
 * Bridges a RemoteTrackInfoTask to Audio305529 for one item. A result goes to showTrackInfo with
 * that item, and an error may record its string on the owner.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305529TrackCallback implements RemoteTrackInfoTask.Listener
{
    final Audio305529 owner;

    /**
     * Item captured at creation and handed to showTrackInfo with each result.
     */
    final AudioItem item;

    Audio305529TrackCallback(final Audio305529 audio, final AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata)
    {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int reason)
    {
    // Only reasons -3 and -1 keep the returned HTML on the owner. Every other reason is ignored.
    switch (reason) {
        case -3:
        case -1:
            owner.lastBadUri = lastBadHtml;
            break;
        default:
            break;
        }
    }
}
