package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows the same track info dialog using only the item's title and description. Artist, album,
 * year and shoutcast are cleared so values from an earlier track do not show.
 */
final class Audio305735$18 implements Runnable {
    final Audio305735 this$0;
    final AudioItem val$a;

    Audio305735$18(Audio305735 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;

        this$0.hideRefreshProgress();
        this$0.trackInfoTitle = val$a.title;

        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;

        this$0.trackInfoScrollY = 0;

        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
