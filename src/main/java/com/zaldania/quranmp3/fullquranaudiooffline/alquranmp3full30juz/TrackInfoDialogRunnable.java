/*
 * Shows dialog 2 using only the item's own title and description. Before that, it removes dialog
 * 3, clears the pending task and item, stops the refresh animation, blanks the artist, album, year
 * and shoutcast fields, and resets the scroll position to the top.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoDialogRunnable implements Runnable {
    final Audio305560 activity;
    final AudioItem item;

    TrackInfoDialogRunnable(Audio305560 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
