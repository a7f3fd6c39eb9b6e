/*
 * Receives the finished track info lookup for one item and turns it into the outer object's
 * display state. It clears the pending task and item, copies the title, artist, album and year
 * into the trackInfo fields, then opens dialog 2 to show them.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305681TrackInfoListener implements TrackInfoListener {
    final Audio305681 outer;
    final AudioItem item;

    Audio305681TrackInfoListener(Audio305681 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null trackinfo still opens the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackinfo != null) {
            this.outer.trackInfoArtist = trackinfo.artist;
            this.outer.trackInfoAlbum = trackinfo.album;
            this.outer.trackInfoYear = trackinfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // The comment is always cleared, because trackinfo does not supply it here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll position is reset so the new content starts at the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.stopRefreshAnimation();
        this.outer.showDialog(2);
    }
}
