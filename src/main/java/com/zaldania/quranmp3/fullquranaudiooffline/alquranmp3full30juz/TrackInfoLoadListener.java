/*
 * Fills the activity's track-info fields from a finished lookup and shows dialog 2. Unlike
 * TrackInfoDialogRunnable, it takes artist, album and year from the result, and it stops the
 * refresh animation only after all the fields are set.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio305560 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio305560 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year, so the title
        // and description are shown either way.
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }
}
