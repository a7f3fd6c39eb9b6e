package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Fills the track info fields and shows dialog 2 after removing dialog 3. When info is null,
 * artist, album and year are blank, and the title and description always come from the item.
 */
final class Audio305735$17 implements TrackInfoListener {
    final Audio305735 this$0;
    final AudioItem val$a;

    Audio305735$17(Audio305735 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$a.title;

        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;

        this$0.trackInfoScrollY = 0;

        this$0.showingTrackInfo = true;
        this$0.hideRefreshProgress();

        this$0.showDialog(2);
    }
}
