/*
 * Runnable that switches an Audio305584 to showing track info for one AudioItem: it removes dialog
 * 3, clears the pending task and item, stops the refresh animation, fills title and description
 * from the item with the other fields blank and scroll at the top, then shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305584ShowTrackInfoRunnable
implements Runnable {
    final Audio305584 audio;
    final AudioItem item;

    Audio305584ShowTrackInfoRunnable(Audio305584 audio305584, AudioItem audioItem) {
        this.audio = audio305584;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.stopRefreshAnimation();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
