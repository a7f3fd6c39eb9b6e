package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Handle track metadata.
final class TrackInfoHandler implements TrackInfoListener {
    private final AudioItem audioItem;

    TrackInfoHandler(final Audio305668 this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    // We have local track metadata!
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingTrack = null;

        // Prepare some fields for display
        this.this$0.trackInfoTitle = audioItem.title;
        // With no trackInfo, these fields are set to empty strings so values from an earlier track
        // never show.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = audioItem.description;

        this.this$0.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.hideRefreshAction();
        this.this$0.showDialog(2);
    }

    final Audio305668 this$0;
}
