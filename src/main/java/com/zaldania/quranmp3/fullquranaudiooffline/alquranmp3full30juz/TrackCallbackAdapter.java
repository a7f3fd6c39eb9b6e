/*
 * Passes a RemoteTrackInfoTask outcome back to the owning Audio305438. A result goes to
 * showTrackInfo together with the item captured at construction, while an error can only leave its
 * message on the owner.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Receive a callback for RemoteTrackInfoTask
 */
final class TrackCallbackAdapter implements RemoteTrackInfoTask.Listener
{
    final Audio305438 owner;
    final AudioItem item;

    TrackCallbackAdapter(final Audio305438 owner,
                         final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    /*
     * Keeps the message only for codes -1 and -3.
     */
    @Override
    public final void onError(final String message, final int code)
    {
        switch (code) {
            case -3 :
            case -1 :
            {
                owner.lastBadHtml = message;
                break;
            }
            // For any other code, the message is dropped and the previously stored lastBadHtml
            // stays as it was.
            default :
            {
                break;
            }
        }
    }
}
