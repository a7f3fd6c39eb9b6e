/*
 * TrackInfoListener for one AudioItem. It closes dialog 3, clears the pending task and item, and
 * copies the item's title and description onto the Audio305565. It also copies the artist, album
 * and year from the TrackInfo, then stops the refresh animation and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final
class Audio305565TrackInfoListener implements TrackInfoListener {

    final Audio305565 outer;

    final
    com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioItem item;

    Audio305565TrackInfoListener(Audio305565 audio, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioItem item) {
        super();
        this.item = item;
        this.outer = audio;
        return;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year as empty strings;
        // shoutcast is blanked either way.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll position is reset and showingTrackInfo is set before the dialog is shown.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.stopRefreshAnimation();
        this.outer.showDialog(2);
        return;
    }
}
