/*
 * Copies a TrackInfo result for one AudioItem into Audio305446's track-info fields, then replaces
 * dialog 3 with dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305446TrackInfoListener implements TrackInfoListener {
    final Audio305446   audio;
    final AudioItem    item;

    Audio305446TrackInfoListener(Audio305446 a305446, AudioItem track) {
        audio       = a305446;
        item    = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);

        // Both references are cleared once a result arrives, whether or not trackInfo is null.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;

        audio.trackInfoTitle = item.title;

        // A null trackInfo still opens the dialog, with artist, album and year left empty. The
        // title and description always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist        = trackInfo.artist;
            audio.trackInfoAlbum         = trackInfo.album;
            audio.trackInfoYear          = trackInfo.year;
        }
        else {
            audio.trackInfoArtist        = "";
            audio.trackInfoAlbum         = "";
            audio.trackInfoYear          = "";
        }

        audio.trackInfoShoutcast     = "";
        audio.trackInfoDescription   = item.description;

        // The scroll offset is reset so each newly shown result starts at the top.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        // Here stopRefreshAnimation runs after showingTrackInfo is set. In Audio305446ShowTrackInfoRunnable it runs
        // before the fields are filled.
        audio.stopRefreshAnimation();

        audio.showDialog(2);
    }
}
