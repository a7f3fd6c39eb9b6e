/*
 * Receives fetched track info and fills the activity's track-info fields, then closes dialog 3 and
 * shows dialog 2. The title and description always come from the AudioItem captured at
 * construction. The artist, album and year come from the result, and a null result blanks them so
 * earlier values are not kept.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio305655 activity;
    final AudioItem item;

    TrackInfoReadyListener(Audio305655 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.hideRefreshAction();
        activity.showDialog(2);
    }
}
