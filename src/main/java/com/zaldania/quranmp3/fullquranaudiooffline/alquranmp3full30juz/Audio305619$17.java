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
        // Resetting first keeps values from a previous track from surviving.
        Audio305619.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // When trackInfo is null, artist, album and year become empty strings rather than keeping
        // their old values.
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
        // Title and description always come from the item, never from trackInfo.
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio305619.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio305619.updateTrackInfoDisplay(this.this$0);
        this.this$0.showDialog(2);
    }
}
