/*
 * Fills an Audio305466's track-info fields for one item from a looked-up TrackInfo and opens
 * dialog 2. It first dismisses dialog 3 and clears the pending task and item. The title and
 * description always come from the item, while artist, album and year come from the lookup.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305466TrackInfoListener implements TrackInfoListener {
    final Audio305466 activity;
    final AudioItem trackItem;

    Audio305466TrackInfoListener(Audio305466 activity, AudioItem item) {
        this.activity = activity;
        this.trackItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.trackItem.title;
        // A null TrackInfo leaves artist, album and year as empty strings, so dialog 2 still shows
        // the item's own title and description.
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
        this.activity.trackInfoDescription = this.trackItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The refresh item is hidden only after every field is set, just before the dialog opens.
        this.activity.hideRefreshItem();
        this.activity.showDialog(2);
    }
}
