/*
 * Fills the activity's track-info fields from the item's title and description plus the artist,
 * album and year of the returned TrackInfo, clearing the pending request, then closes dialog 3 and
 * opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305682TrackInfoListener
implements TrackInfoListener {
    final /* synthetic */ Audio305682 activity;
    final /* synthetic */ AudioItem item;

    Audio305682TrackInfoListener(Audio305682 audio305682, AudioItem audioItem) {
        this.activity = audio305682;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank;
        // shoutcast is always blank here.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset so the dialog opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.hideRefreshAction();
        this.activity.showDialog(2);
    }
}
