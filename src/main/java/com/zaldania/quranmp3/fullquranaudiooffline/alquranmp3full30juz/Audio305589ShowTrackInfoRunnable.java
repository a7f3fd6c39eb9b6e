/*
 * Shows dialog 2 for one item with only its title and description. Artist, album, year and
 * shoutcast are cleared so that no earlier track's values remain.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305589ShowTrackInfoRunnable
implements Runnable {
    final Audio305589 activity;
    final AudioItem audio;

    Audio305589ShowTrackInfoRunnable(Audio305589 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audio = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Task and item are cleared before the dialog is shown, so the lookup no longer counts as
        // in progress.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.audio.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audio.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
