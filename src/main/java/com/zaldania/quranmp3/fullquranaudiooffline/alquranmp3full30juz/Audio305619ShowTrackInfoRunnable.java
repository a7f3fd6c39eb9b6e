/*
 * Shows track info built only from an AudioItem: it removes dialog 3, clears the activity's
 * pending lookup and spinner, and copies the item's title and description into the info fields. It
 * blanks artist, album, year and shoutcast, resets scrolling, then shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305619ShowTrackInfoRunnable
implements Runnable {
    final Audio305619 activity;
    final AudioItem item;

    Audio305619ShowTrackInfoRunnable(Audio305619 audio305619, AudioItem audioItem) {
        this.activity = audio305619;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.hideRefreshSpinner();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
