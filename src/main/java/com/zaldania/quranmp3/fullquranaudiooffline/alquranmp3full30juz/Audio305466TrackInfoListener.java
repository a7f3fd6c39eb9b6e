package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305466$17 implements TrackInfoListener {
    final Audio305466 this$0;
    final AudioItem val$trackItem;

    Audio305466$17(Audio305466 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$trackItem = item;
    }

    /**
     * Replaces dialog 3 with dialog 2. Title and description always come from the item. A null
     * trackInfo blanks artist, album and year, and the shoutcast field is always blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$trackItem.title;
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
        this.this$0.trackInfoDescription = this.val$trackItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.hideRefreshItem();
        this.this$0.showDialog(2);
    }
}
