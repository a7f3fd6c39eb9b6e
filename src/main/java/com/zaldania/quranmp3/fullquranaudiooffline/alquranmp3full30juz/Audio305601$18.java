package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305601$18 implements Runnable {
    final Audio305601 outer;
    final AudioItem item;

    Audio305601$18(final Audio305601 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio305601.access$5100(outer);
        Audio305601.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio305601.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
