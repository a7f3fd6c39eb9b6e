/*
 * Fills the owner's track-info fields from a TrackInfo result and opens dialog 2; title and
 * description always come from the item, while artist, album and year come from the result.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoReadyListener implements TrackInfoListener {
    private final AudioItem item;
    private final Audio305487 owner;

    TrackInfoReadyListener(Audio305487 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo localTrackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks the fields so values from an earlier track are not shown.
        if (localTrackInfo != null) {
            this.owner.trackInfoArtist = localTrackInfo.artist;
            this.owner.trackInfoAlbum = localTrackInfo.album;
            this.owner.trackInfoYear = localTrackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Follows the assignments because the views are refreshed from these fields.
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.refreshPlaylistView();
        this.owner.showDialog(2);
    }
}
