/*
 * Bridges a RemoteTrackInfoTask for one item back to the owner, so results go to onTrackInfoLoaded
 * together with that item.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackListenerAdapter
implements RemoteTrackInfoTask.Listener
{
    final AudioItem item;
    
    TrackListenerAdapter(Audio305610 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        owner.onTrackInfoLoaded(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the URL in lastFailedUrl; any other code is ignored.
        switch(code)
        {
        case -3:
        case -1:
            owner.lastFailedUrl = url;
            break;
        }
    }

    final Audio305610 owner;
}
