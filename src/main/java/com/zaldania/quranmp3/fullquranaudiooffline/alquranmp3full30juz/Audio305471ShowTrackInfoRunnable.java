/*
 * Ends a pending track-info lookup on the activity and opens dialog 2 showing only the item's
 * title and description, with artist, album, year and shoutcast set to empty strings.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305471ShowTrackInfoRunnable implements Runnable {
    final Audio305471 audio;
    final AudioItem item;

    Audio305471ShowTrackInfoRunnable(Audio305471 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The task and pending track are cleared first, so no lookup state stays behind.
        audio.trackInfoTask = null;
        audio.pendingTrack = null;
        audio.stopRefreshAnimation();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
