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
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.stopRefreshAnimation();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
