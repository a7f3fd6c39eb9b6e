package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Fills the track info fields for the captured item, then swaps dialog 3 for dialog 2.
 */
final class Audio305619$17
implements TrackInfoListener {
    final Audio305619 this$0;
    final AudioItem val$item;

    Audio305619$17(Audio305619 audio305619, AudioItem audioItem) {
        this.this$0 = audio305619;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // The finished lookup's task and item are cleared first.
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.infoTitle = this.val$item.title;
        // When trackInfo is null, artist, album and year become empty strings rather than keeping
        // their old values.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        // Title and description always come from the item, never from trackInfo.
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.hideRefreshSpinner();
        this.this$0.showDialog(2);
    }
}
