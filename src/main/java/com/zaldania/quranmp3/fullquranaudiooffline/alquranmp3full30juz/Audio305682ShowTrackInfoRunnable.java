/*
 * Closes dialog 3 and opens dialog 2 showing only the item's own title and description. It first
 * clears the pending track-info request and hides the refresh action, and it blanks the artist,
 * album, year and shoutcast fields so nothing from an earlier track remains.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305682ShowTrackInfoRunnable
implements Runnable {
    final /* synthetic */ Audio305682 activity;
    final /* synthetic */ AudioItem item;

    Audio305682ShowTrackInfoRunnable(Audio305682 audio305682, AudioItem audioItem) {
        this.activity = audio305682;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset so the dialog opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
