/*
 * Shows track-info dialog 2 for an item using only its own title and description, first closing
 * dialog 3 and clearing the pending lookup, stopping the refresh animation and blanking the fields
 * a lookup would fill.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305463ShowTrackInfoRunnable implements Runnable {
    final Audio305463 owner;
    final AudioItem item;

    Audio305463ShowTrackInfoRunnable(Audio305463 audio305463, AudioItem audioItem) {
        this.owner = audio305463;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
        this.owner.stopRefreshAnimation();
        // The artist, album, year and shoutcast fields are blanked so values from an earlier track
        // are not shown.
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
