/*
 * Fills the owner's track-info fields from a finished lookup, clears the pending task and item,
 * and shows dialog 2 after removing dialog 3.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305651TrackInfoListener implements TrackInfoListener {
    final Audio305651 owner;
    final AudioItem item;

    Audio305651TrackInfoListener(Audio305651 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, while title and description always come
        // from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always emptied and the scroll position reset to the top before
        // the dialog opens.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.hideRefreshAction();
        owner.showDialog(2);
    }
}
