package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows only the item's own title and description, with every other field blank.
 */
final class Audio305619$18
implements Runnable {
    final Audio305619 this$0;
    final AudioItem val$item;

    Audio305619$18(Audio305619 audio305619, AudioItem audioItem) {
        this.this$0 = audio305619;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, as in the other track info paths.
        this.this$0.removeDialog(3);
        Audio305619.resetTrackInfo(this.this$0);
        Audio305619.updateTrackInfoDisplay(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio305619.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
