/*
 * A TrackInfoListener that fills the activity's track-info fields when a lookup finishes. It
 * always takes the title and description from the AudioItem, and takes the artist, album and year
 * from the TrackInfo when one is given. It then clears the pending task, stops the refresh
 * animation and shows dialog 2 in place of dialog 3.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305778TrackInfoListener implements TrackInfoListener {
    final Audio305778 activity;
    final AudioItem item;

    Audio305778TrackInfoListener(Audio305778 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            // A null trackInfo sets artist, album and year to empty strings, so the dialog still
            // opens with the item's title and description.
            if (trackInfo != null) {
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
            // The animation is stopped and the dialog shown only after every field is set, so the
            // dialog reads the values from this result.
            activity.stopRefreshAnimation();
            activity.showDialog(2);

    }
}
