package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305537$18
    implements Runnable
{

    final Audio305537 outer;
    final AudioItem item;

    Audio305537$18(Audio305537 audio305537, AudioItem audioitem)
    {
        outer = audio305537;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as Audio305537$17 with no track info, but calls access$5300 before
        // setting them rather than after.
        outer.removeDialog(3);
        Audio305537.access$5100(outer);
        Audio305537.access$5300(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.uri;
        Audio305537.access$4900(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
