/*
 * Runnable that closes dialog 3, hides the refresh action, drops the stored task and pending item,
 * and opens dialog 2. Only the item's title and description are shown; artist, album, year and
 * shoutcast are set to empty strings.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305616ShowTrackInfoRunnable implements Runnable {
    final Audio305616 audio;
    final AudioItem item;

    Audio305616ShowTrackInfoRunnable(Audio305616 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
