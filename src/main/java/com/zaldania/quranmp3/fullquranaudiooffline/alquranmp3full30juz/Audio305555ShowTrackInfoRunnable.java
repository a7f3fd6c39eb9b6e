/*
 * Moves the activity from its pending track-info lookup to the track-info dialog, filling in only
 * the title and description from the audio item and clearing the other info fields.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305555ShowTrackInfoRunnable implements Runnable {

    final Audio305555 activity;
    final AudioItem trackItem;

    Audio305555ShowTrackInfoRunnable(Audio305555 audio305555, AudioItem audioItem) {
        this.activity = audio305555;
        this.trackItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 is shown, and the pending task and item are cleared
        // so that no lookup stays queued.
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.stopRefreshSpin();
        this.activity.trackInfoTitle = this.trackItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.trackItem.description;
        // The info view opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
