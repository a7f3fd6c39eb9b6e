package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305682$17
implements TrackInfoListener {
    final /* synthetic */ Audio305682 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio305682$17(Audio305682 audio305682, AudioItem audioItem) {
        this.this$0 = audio305682;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. The fields are filled and views refreshed before
        // showingTrackInfo and the layout update, then dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.hideRefreshAction();
        this.this$0.showDialog(2);
    }
}
