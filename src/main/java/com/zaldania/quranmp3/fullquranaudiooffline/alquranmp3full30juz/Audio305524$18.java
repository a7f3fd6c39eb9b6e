package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Shows the track info dialog without tag details
final class Audio305524$18 implements Runnable {
    final /* synthetic */ Audio305524 outer;
    final /* synthetic */ AudioItem val$item;

    Audio305524$18(Audio305524 audio_305524, AudioItem audioItem) {
        outer = audio_305524;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the tag listener, with every tag field empty. They are set before
        // updateTitleView and showDialog so both read this item.
        outer.removeDialog(3);
        Audio305524.clearTrackInfo(outer);
        Audio305524.resetPlayback(outer);

        outer.infoFileName = val$item.fileName;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoDetails = "";
        outer.infoPath = val$item.uri;

        Audio305524.updateTitleView(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
