/*
 * Shows the result of a track-info lookup: it removes dialog 3, clears the pending task and item,
 * and fills the activity's info fields. Title and description come from the item; artist, album
 * and year come from the TrackInfo. Shoutcast is blanked, scrolling reset and the spinner hidden
 * before dialog 2 is shown.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305619TrackInfoListener
implements TrackInfoListener {
    final Audio305619 activity;
    final AudioItem item;

    Audio305619TrackInfoListener(Audio305619 audio305619, AudioItem audioItem) {
        this.activity = audio305619;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // The finished lookup's task and item are cleared first.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.infoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.hideRefreshSpinner();
        this.activity.showDialog(2);
    }
}
