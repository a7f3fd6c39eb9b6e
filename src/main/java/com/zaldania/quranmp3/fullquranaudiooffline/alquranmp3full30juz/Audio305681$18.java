package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows dialog 2 for an item with no track info. The name and location come from the item, and
 * every tag field is blank.
 */
final class Audio305681$18 implements Runnable {
    final Audio305681 outer;
    final AudioItem item;

    Audio305681$18(Audio305681 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio305681.access$5100(this.outer);
        Audio305681.access$5300(this.outer);
        this.outer.infoTrackName = this.item.name;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        Audio305681.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
