/*
 * Links a remote track info task back to Audio305575 for one item fixed at construction. Results
 * go to showTrackInfo, and errors can only store their text.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305575TrackCallback implements RemoteTrackInfoTask.Listener
{
    final Audio305575 outer;
    final AudioItem item;


    Audio305575TrackCallback(Audio305575 audio305575stream, AudioItem audioitem)
    {
        outer = audio305575stream;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }

    /**
     * Only codes -3 and -1 keep the text in lastBadHtml. All other codes are ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
            case -3:
            case -1:
                // Codes -3 and -1 share this branch, so a later error overwrites any text stored
                // earlier.
                outer.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
