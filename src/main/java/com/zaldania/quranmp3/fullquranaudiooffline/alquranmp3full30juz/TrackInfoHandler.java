/*
 * Takes the local metadata lookup result for one AudioItem. It clears the activity's infoTask and
 * pendingTrack and copies the title and description from the item and the artist, album and year
 * from the TrackInfo. It then resets the scroll position, hides the refresh action and opens
 * dialog 2 after removing dialog 3.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Handle track metadata.
final class TrackInfoHandler implements TrackInfoListener {
    private final AudioItem audioItem;

    TrackInfoHandler(final Audio305668 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    // We have local track metadata!
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingTrack = null;

        // Prepare some fields for display
        this.activity.trackInfoTitle = audioItem.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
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
        this.activity.trackInfoDescription = audioItem.description;

        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.hideRefreshAction();
        this.activity.showDialog(2);
    }

    final Audio305668 activity;
}
