package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305471$18 implements Runnable {
    final Audio305471 audio;
    final AudioItem item;

    Audio305471$18(Audio305471 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio305471.access$5100(audio);
        Audio305471.access$5300(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio305471.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
