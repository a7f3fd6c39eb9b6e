package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305435$17 implements TrackInfoListener {
    final Audio305435 outer;
    final AudioItem item;

    Audio305435$17(Audio305435 audio305435playlistviewerActivity, AudioItem audioitem) {
        outer = audio305435playlistviewerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio305435.access$5100(outer);
        outer.title = item.title;
        if (trackinfo != null) {
            outer.artist = trackinfo.artist;
            outer.album = trackinfo.album;
            outer.year = trackinfo.year;
        } else {
            outer.artist = "";
            outer.album = "";
            outer.year = "";
        }
        outer.subtitle = "";
        outer.url = item.url;
        Audio305435.access$4900(outer);
        outer.infoLoaded = true;
        Audio305435.access$5300(outer);
        outer.showDialog(2);
    }
}
