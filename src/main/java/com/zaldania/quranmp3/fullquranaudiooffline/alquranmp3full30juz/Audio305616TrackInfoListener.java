/*
 * Listener that fills the activity's track info fields for the captured item once a lookup
 * finishes, then swaps dialog 3 for dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305616TrackInfoListener implements TrackInfoListener {
    final Audio305616 audio;
    final AudioItem item;

    Audio305616TrackInfoListener(Audio305616 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings instead of keeping values
        // from an earlier item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The task and pending item are cleared only after the fields are filled, just before
        // dialog 2 opens.
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
