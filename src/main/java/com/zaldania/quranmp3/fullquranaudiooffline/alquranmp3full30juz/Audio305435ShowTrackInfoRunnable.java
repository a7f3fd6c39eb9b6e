/*
 * Shows track info for one AudioItem using only the item's own title and description, with no
 * looked-up metadata. It writes the Audio305435 activity's fields directly, then opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305435ShowTrackInfoRunnable implements Runnable {
    final Audio305435 outer;
    final AudioItem item;

    Audio305435ShowTrackInfoRunnable(Audio305435 audio305435playlistviewerActivity, AudioItem audioitem) {
        outer = audio305435playlistviewerActivity;
        item = audioitem;
    }

    /**
     * Shows the item with empty artist, album and year. Here stopRefreshing runs before infoLoaded is
     * set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackItem marks that no lookup is outstanding on the
        // activity.
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.stopRefreshing();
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
