/*
 * Copies the TrackInfo for one AudioItem into the owner Audio305460's trackInfo fields, marks info
 * as showing, stops the refresh animation and opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305460TrackInfoListener implements TrackInfoListener {
    final private Audio305460 owner;
    final private AudioItem item;

    Audio305460TrackInfoListener(final Audio305460 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed and the lookup cleared before dialog 2 is filled and shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings; the title and description always come from the item.
        if (trackInfo != null) { 
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blanked and the scroll position reset to 0, so no value
        // from an earlier showing carries over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.stopRefreshAnimation();
        owner.showDialog(2);
    }
}
