/*
 * Shows track info built from the AudioItem alone, with no fetched metadata. The title and
 * description come from the item and every other field is blanked. It then marks the info as
 * showing, closes dialog 3 and opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoShowRunnable implements Runnable {
    final Audio305655 activity;
    final AudioItem item;

    TrackInfoShowRunnable(Audio305655 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
