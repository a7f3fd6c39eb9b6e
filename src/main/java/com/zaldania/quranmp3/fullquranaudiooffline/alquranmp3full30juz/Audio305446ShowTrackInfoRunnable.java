/*
 * Runs on Audio305446 to finish a track-info lookup. It drops the pending task and item and stops
 * the refresh indicator. It then sets every field before the final showDialog(2) call, so the
 * dialog opens only after all fields are filled.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows only the item's title and description, with every other track-info field empty, then
 * replaces dialog 3 with dialog 2.
 */
final class Audio305446ShowTrackInfoRunnable implements Runnable {
    final Audio305446   audio;
    final AudioItem    item;

    Audio305446ShowTrackInfoRunnable(Audio305446 a305446, AudioItem track) {
        audio       = a305446;
        item    = track;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        // Task and item are cleared first, so the lookup counts as done before the fields are
        // filled.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.stopRefreshAnimation();

        audio.trackInfoTitle         = item.title;
        audio.trackInfoArtist        = "";
        audio.trackInfoAlbum         = "";
        audio.trackInfoYear          = "";
        audio.trackInfoShoutcast     = "";
        audio.trackInfoDescription   = item.description;

        // Zero places the description scroll at the top for this track.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
