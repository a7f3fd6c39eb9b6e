/*
 * Handles the result of a track-info lookup for one item by removing dialog 3, clearing the
 * pending task and item references, filling the activity's track-info fields from the item and the
 * lookup, hiding the refresh item and opening dialog 2 scrolled to the top.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305454TrackInfoListener implements TrackInfoListener {
    final Audio305454 activity;
    final AudioItem item;

    Audio305454TrackInfoListener(Audio305454 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from a previous item
        // do not appear.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked whatever the lookup returned, because TrackInfo supplies
        // only artist, album and year here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.hideRefreshItem();
        activity.showDialog(2);
    }

}
