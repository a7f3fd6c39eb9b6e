package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305555$18 implements Runnable {

    final Audio305555 this$0;
    final AudioItem val$a;

    Audio305555$18(Audio305555 audio305555, AudioItem audioItem) {
        this.this$0 = audio305555;
        this.val$a = audioItem;
    }

    /**
     * Shows the dialog with only the item's title and description, all other fields blank. Unlike
     * the listener, it finishes the request before setting the fields.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.stopRefreshSpin();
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
