/*
 * Runnable that shows an AudioItem's details on its owning Audio305559 using only the item's title
 * and description: it clears the pending track-info task, stops the spinner, blanks the artist,
 * album, year and shoutcast fields, and scrolls to the top before showing dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305559ShowTrackInfoRunnable
        implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.stopRefreshSpin();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio305559 owner;

    final AudioItem item;

    Audio305559ShowTrackInfoRunnable(Audio305559 originatingclass, AudioItem audiotem) {
        owner = originatingclass;
        item = audiotem;
    }
}
