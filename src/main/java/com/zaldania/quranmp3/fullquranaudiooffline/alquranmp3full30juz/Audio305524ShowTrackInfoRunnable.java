package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Shows the track info dialog without tag details
final class Audio305524ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio305524 outer;
    final /* synthetic */ AudioItem item;

    Audio305524ShowTrackInfoRunnable(Audio305524 audio_305524, AudioItem audioItem) {
        outer = audio_305524;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the tag listener, with every tag field empty. They are set before
        // showDialog so the dialog reads this item.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.stopRefreshAnimation();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
