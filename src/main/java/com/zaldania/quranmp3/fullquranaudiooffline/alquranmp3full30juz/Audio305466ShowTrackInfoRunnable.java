package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305466ShowTrackInfoRunnable implements Runnable {
    final Audio305466 activity;
    final AudioItem trackItem;

    Audio305466ShowTrackInfoRunnable(Audio305466 activity, AudioItem item) {
        this.activity = activity;
        this.trackItem = item;
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description. Here hideRefreshItem
     * runs before the fields are filled, unlike the loaded path.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.hideRefreshItem();
        this.activity.trackInfoTitle = this.trackItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.trackItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
