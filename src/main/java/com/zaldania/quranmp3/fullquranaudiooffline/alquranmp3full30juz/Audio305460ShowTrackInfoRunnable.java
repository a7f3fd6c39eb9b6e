/*
 * Ends the owner's pending track lookup for one item and opens dialog 2 from that item's own title
 * and description, without any fetched metadata.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305460ShowTrackInfoRunnable implements Runnable {
    final private Audio305460 owner;
    final private AudioItem item;

    Audio305460ShowTrackInfoRunnable(final Audio305460 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the title and description. Artist, album, year and the remaining
     * field are cleared.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Clearing the task and the pending item first marks the lookup as finished on the owner
        // before anything is shown.
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll position restarts at zero for each newly shown track.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
