package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305537$16 implements RemoteTrackInfoTask.Listener {
    
    final Audio305537 outer;
    final AudioItem item;

    Audio305537$16(Audio305537 audio305537, AudioItem arrayitem)
    {
        outer = audio305537;
        item = arrayitem;
    }

    @Override
    public final void onTrackResult(TrackMetadata trackmetadata)
    {
        Audio305537.access$3100(outer, item, trackmetadata);
    }

    @Override
    public final void onTrackError(String s, int i)
    {
        // Only codes -3 and -1 store the message in trackInfoError. Any other code is ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            outer.trackInfoError = s;
            return;
        }
    }
}
