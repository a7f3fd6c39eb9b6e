package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305537ShowTrackInfoRunnable
    implements Runnable
{

    final Audio305537 outer;
    final AudioItem item;

    Audio305537ShowTrackInfoRunnable(Audio305537 audio305537, AudioItem audioitem)
    {
        outer = audio305537;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as Audio305537TrackInfoListener with no track info, but calls stopRefreshAnimation before
        // setting them rather than after.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
        outer.stopRefreshAnimation();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
