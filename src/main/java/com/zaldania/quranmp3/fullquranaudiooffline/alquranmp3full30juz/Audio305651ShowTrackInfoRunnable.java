/*
 * Removes dialog 3, clears the pending task and item, and hides the refresh action. It then fills
 * the owner's track info fields from the item alone and opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305651ShowTrackInfoRunnable implements Runnable {
    final Audio305651 owner;
    final AudioItem item;

    Audio305651ShowTrackInfoRunnable(Audio305651 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
        // The remaining fields are set to blank strings so that values from an earlier lookup do
        // not appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
