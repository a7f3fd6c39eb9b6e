/*
 * On a track-info result, closes dialog 3, clears the pending task and item, and copies the item's
 * title and description and the info's artist, album and year into Audio305508's fields. It then
 * shows dialog 2. A null result gives an empty artist, album and year; the shoutcast field is
 * always blanked and the scroll position reset to 0.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305508TrackInfoListener implements TrackInfoListener {
    Audio305508TrackInfoListener(Audio305508 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackItem = null;
        audio.trackInfoTitle = item.title;
        if (null != trackInfo) {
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
        audio.stopRefreshAnimation();
        audio.showDialog(2);
    }

    final Audio305508 audio;
    final AudioItem item;
}
