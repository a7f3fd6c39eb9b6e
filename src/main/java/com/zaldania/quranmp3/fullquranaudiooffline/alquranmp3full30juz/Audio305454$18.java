package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305454$18 implements Runnable {
    final Audio305454 this$0;
    final AudioItem val$item;

    Audio305454$18(Audio305454 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        // Same sequence as the track-info callback, but with no track data: every tag field is
        // blanked and only the name and path are taken from the item.
        this$0.removeDialog(3);
        Audio305454.access$5100(this$0);
        Audio305454.access$5300(this$0);
        this$0.infoName = val$item.name;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audio305454.access$4900(this$0);
        this$0.showingInfo = true;
        this$0.showDialog(2);
    }
}
