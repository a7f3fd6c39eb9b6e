/*
 * Turns a finished track info lookup into Audio305555's info dialog. It clears the pending task
 * and item, copies title and description from the item captured at construction and artist, album
 * and year from the result, then replaces dialog 3 with dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305555TrackInfoListener implements TrackInfoListener {

    final Audio305555 activity;
    final AudioItem item;

    Audio305555TrackInfoListener(Audio305555 audio305555, AudioItem audioItem) {
        this.activity = audio305555;
        this.item = audioItem;
    }

    /**
     * A null info blanks artist, album and year, so no values from an earlier track remain. All
     * fields are set before setupTrackInfoDialog and showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo i) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (i != null) {
            this.activity.trackInfoArtist = i.artist;
            this.activity.trackInfoAlbum = i.album;
            this.activity.trackInfoYear = i.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is blanked on this path whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scroll resets to the top so each new track opens at its start.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.stopRefreshSpin();
        this.activity.showDialog(2);
    }
}
