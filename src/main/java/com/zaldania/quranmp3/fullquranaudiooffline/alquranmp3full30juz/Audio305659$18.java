package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Fills the track-info fields from the item alone, leaving artist, album, year and shoutcast
 * empty, then shows dialog 2 in place of dialog 3.
 */
final class Audio305659$18 implements Runnable
{
    final Audio305659 this$0;
    final AudioItem val$item;
    
    Audio305659$18(final Audio305659 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio305659.access$5100(this.this$0);
        Audio305659.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio305659.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
