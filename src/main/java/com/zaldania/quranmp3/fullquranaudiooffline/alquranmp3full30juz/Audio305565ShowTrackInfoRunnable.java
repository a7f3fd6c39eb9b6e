/*
 * Runnable that fills an Audio305565's track-info fields from an AudioItem alone. Title and
 * description come from the item; artist, album, year and shoutcast are blanked, and the scroll
 * resets to 0. It first removes dialog 3 and clears the pending task and item, then shows dialog
 * 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final
class Audio305565ShowTrackInfoRunnable implements Runnable {

    final Audio305565 outer;

    final
    com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioItem item;

    Audio305565ShowTrackInfoRunnable(Audio305565 audio, AudioItem item) {
        super();
        this.item = item;
        this.outer = audio;
        return;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.pendingItem = null;
        // Here refreshing stops before the fields are filled.
        this.outer.stopRefreshAnimation();
        this.outer.trackInfoTitle = this.item.title;
        // These are empty strings rather than null for the fields an AudioItem does not supply.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        return;
    }
}
