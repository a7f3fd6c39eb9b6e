package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305454$17 implements TrackInfoListener {
    final Audio305454 this$0;
    final AudioItem val$item;

    Audio305454$17(Audio305454 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audio305454.access$5100(this$0);
        this$0.infoName = val$item.name;
        // With no track info, title, artist and album are blanked so values from a previous item
        // do not appear.
        if (trackInfo != null) {
            this$0.infoTitle = trackInfo.title;
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
        } else {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        // The comment is always cleared, even when track info is present.
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audio305454.access$4900(this$0);
        this$0.showingInfo = true;
        Audio305454.access$5300(this$0);
        this$0.showDialog(2);
    }

}
