/*
 * Fallback that fills the activity's track-info fields from the item alone, leaving artist, album,
 * year and shoutcast blank, and opens dialog 2 last.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305692ShowTrackInfoRunnable implements Runnable {

    Audio305692ShowTrackInfoRunnable(Audio305692 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and trackInfoTask and trackInfoItem are cleared before any field is
        // written.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        // Same result as the metadata callback with null metadata. Only title and description come
        // from the item.
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position resets to 0 for each item shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio305692 audio;
    final AudioItem item;
}
