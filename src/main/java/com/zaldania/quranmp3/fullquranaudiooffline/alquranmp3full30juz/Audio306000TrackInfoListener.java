/*
 * Takes a TrackInfo for an item and loads it into the activity's track-info fields, then shows
 * dialog 2 in place of dialog 3. The title and description come from the item. Artist, album and
 * year come from the TrackInfo, or are blanked when it is null. The pending task and item are
 * cleared first, and the scroll position is reset to the top.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio306000TrackInfoListener implements TrackInfoListener {
    final Audio306000 outer;
    final AudioItem item;

    Audio306000TrackInfoListener(Audio306000 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared so no shoutcast text from an earlier item is shown.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.stopRefreshAnimation();
        outer.showDialog(2);
    }
}
