/*
 * Runnable that closes dialog 3, clears the outer activity's stored lookup task and item, stops
 * the refresh animation, then opens dialog 2. Dialog 2 shows only the item's own title and
 * description, with artist, album, year and shoutcast set to empty strings.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305601ShowTrackInfoRunnable implements Runnable {
    final Audio305601 outer;
    final AudioItem item;

    Audio305601ShowTrackInfoRunnable(final Audio305601 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
