/*
 * Forwards the outcome of one item's remote lookup to Audio305537. Results go to showTrackInfo
 * with the captured item, and errors may set lastBadHtml.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305537TrackCallback implements RemoteTrackInfoTask.Listener {
    
    final Audio305537 outer;
    /**
     * Item captured at creation; each result is shown for it.
     */
    final AudioItem item;

    Audio305537TrackCallback(Audio305537 audio305537, AudioItem arrayitem)
    {
        outer = audio305537;
        item = arrayitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastBadHtml. Any other code is ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = s;
            // With no default branch, any other code falls out of the switch unchanged.
            return;
        }
    }
}
