package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305466$18 implements Runnable {
    final Audio305466 this$0;
    final AudioItem val$trackItem;

    Audio305466$18(Audio305466 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$trackItem = item;
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description. Here hideRefreshItem
     * runs before the fields are filled, unlike the loaded path.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.hideRefreshItem();
        this.this$0.trackInfoTitle = this.val$trackItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$trackItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
