package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305555$17 implements TrackInfoListener {

    final Audio305555 this$0;
    final AudioItem val$a;

    Audio305555$17(Audio305555 audio305555, AudioItem audioItem) {
        this.this$0 = audio305555;
        this.val$a = audioItem;
    }

    /**
     * A null info blanks artist, album and year, so no values from an earlier track remain. All
     * fields are set before setupTrackInfoDialog and showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo i) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        if (i != null) {
            this.this$0.trackInfoArtist = i.artist;
            this.this$0.trackInfoAlbum = i.album;
            this.this$0.trackInfoYear = i.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.stopRefreshSpin();
        this.this$0.showDialog(2);
    }
}
