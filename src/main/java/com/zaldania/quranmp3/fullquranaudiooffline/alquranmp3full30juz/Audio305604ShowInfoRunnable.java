/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast blanked, after closing dialog 3 and clearing the pending lookup state.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305604ShowInfoRunnable implements Runnable {
    final Audio305604 outer;
    final AudioItem item;

    Audio305604ShowInfoRunnable(Audio305604 audioMain, AudioItem item) {
        outer = audioMain;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;

        // The refresh indicator is stopped before the fields are set.
        outer.collapseRefreshItem();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Resets the saved scroll position and marks the info as shown before showDialog(2) runs.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
