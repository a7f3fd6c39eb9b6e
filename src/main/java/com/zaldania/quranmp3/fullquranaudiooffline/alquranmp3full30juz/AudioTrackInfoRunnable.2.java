/*
 * Closes dialog 3 and shows dialog 2 with only the item's own title and description, leaving
 * artist, album, year and shoutcast blank.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class AudioTrackInfoRunnable implements Runnable {

    final Audio305740 activity;
    final AudioItem item;

    AudioTrackInfoRunnable(Audio305740 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio305740.clearTrackInfo(activity);
        // Unlike AudioTrackInfoListener, this refreshes the view before the fields are set and
        // bound, not after.
        Audio305740.refreshTrackInfoView(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio305740.bindTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
