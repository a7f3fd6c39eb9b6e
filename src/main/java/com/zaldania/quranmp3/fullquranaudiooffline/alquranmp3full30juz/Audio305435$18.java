package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305435$18 implements Runnable {
    final Audio305435 outer;
    final AudioItem item;

    Audio305435$18(Audio305435 audio305435playlistviewerActivity, AudioItem audioitem) {
        outer = audio305435playlistviewerActivity;
        item = audioitem;
    }

    /**
     * Shows the item with empty artist, album and year. Here access$5300 runs before infoLoaded is
     * set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio305435.access$5100(outer);
        Audio305435.access$5300(outer);
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.year = "";
        outer.subtitle = "";
        outer.url = item.url;
        Audio305435.access$4900(outer);
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
