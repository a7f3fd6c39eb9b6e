/*
 * Opens track-info dialog 2 using only the item's own title and description: closes dialog 3,
 * stops the refresh animation, refreshes the playlist view, blanks artist, album, year and
 * shoutcast, and resets scroll to the top.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoFallback implements Runnable {
    private final AudioItem item;
    private final Audio305487 owner;

    TrackInfoFallback(Audio305487 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.refreshPlaylistView();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
