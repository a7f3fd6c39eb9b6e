/*
 * Fills the activity's track-info fields from the item's own title and description, blanks the
 * artist, album, year and shoutcast text, and clears the pending lookup, then replaces dialog 3
 * with dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio306000ShowTrackInfoRunnable implements Runnable {
    final Audio306000 outer;
    final AudioItem item;

    Audio306000ShowTrackInfoRunnable(Audio306000 audio, AudioItem item) {
        this.outer = audio;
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
