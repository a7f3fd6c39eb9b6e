/*
 * Listener that receives a finished track lookup for the item captured at construction and fills
 * the outer activity's track info fields from it. It closes dialog 3, clears the stored task and
 * item, stops the refresh animation, and then opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305601TrackInfoListener implements TrackInfoListener {
    final Audio305601 outer;
    final AudioItem item;

    Audio305601TrackInfoListener(final Audio305601 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        // Title and description always come from the captured item, never from trackInfo.
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year to empty strings. The shoutcast field is
        // always cleared.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.stopRefreshAnimation();
        outer.showDialog(2);
    }
}
