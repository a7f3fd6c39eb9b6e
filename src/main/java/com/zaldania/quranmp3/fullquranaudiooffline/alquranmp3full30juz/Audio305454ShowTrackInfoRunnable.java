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
        // blanked and only the title and description are taken from the item.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.hideRefreshItem();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
