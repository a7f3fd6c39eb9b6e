/*
 * Receives track info for one AudioItem, closes dialog 3, clears the pending lookup on the owner,
 * fills its track-info fields and then opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305604TrackInfoCallback implements TrackInfoListener {
    final Audio305604 outer;
    final AudioItem item;

    Audio305604TrackInfoCallback(Audio305604 audioMain, AudioItem item) {
        outer = audioMain;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;

        // Fill dialog views.
        outer.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings instead.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is always blank here, and the description always comes from the item, not from
        // trackInfo.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog, after the fields are filled.
        outer.showingTrackInfo = true;

        // Stop the refresh indicator and show the dialog.
        outer.collapseRefreshItem();
        outer.showDialog(2);
    }
}
