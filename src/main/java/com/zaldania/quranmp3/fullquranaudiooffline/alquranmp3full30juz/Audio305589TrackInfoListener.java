/*
 * Applies a finished track-info lookup for one AudioItem to an Audio305589 activity: it clears the
 * pending task and item, copies the title and description from the item and the artist, album and
 * year from the result, then hides the refresh action and replaces dialog 3 with dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305589TrackInfoListener
implements TrackInfoListener {
    final Audio305589 activity;
    final AudioItem audio;

    Audio305589TrackInfoListener(Audio305589 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audio = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.audio.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audio.description;
        // The scroll position and showingTrackInfo are set before showDialog(2) is called.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.hideRefreshAction();
        this.activity.showDialog(2);
    }
}
