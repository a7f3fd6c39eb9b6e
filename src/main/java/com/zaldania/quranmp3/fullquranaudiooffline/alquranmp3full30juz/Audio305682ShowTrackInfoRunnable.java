package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305682$18
implements Runnable {
    final /* synthetic */ Audio305682 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio305682$18(Audio305682 audio305682, AudioItem audioItem) {
        this.this$0 = audio305682;
        this.val$a = audioItem;
    }

    /**
     * Matches the listener's null-info display, except the layout is updated before the fields are
     * filled and is not updated again after showingTrackInfo is set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.hideRefreshAction();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
