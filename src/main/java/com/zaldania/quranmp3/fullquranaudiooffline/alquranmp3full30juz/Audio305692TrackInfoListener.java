/*
 * Receives track metadata for one AudioItem, closes dialog 3, clears the pending task and item on
 * the Audio305692 screen, fills its track-info fields from the item and the metadata, stops the
 * refresh animation and shows dialog 2. A null result leaves artist, album and year as empty
 * strings rather than null, and the scroll position always restarts at 0.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305692TrackInfoListener implements TrackInfoListener {

    Audio305692TrackInfoListener(Audio305692 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.stopRefreshAnimation();
        audio.showDialog(2);
    }

    final Audio305692 audio;
    final AudioItem item;
}
