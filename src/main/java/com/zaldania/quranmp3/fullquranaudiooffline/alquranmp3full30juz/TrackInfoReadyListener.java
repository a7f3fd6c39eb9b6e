/*
 * When track info arrives, the listener closes dialog 3 and clears the owner's pending request. It
 * then fills the owner's track-info fields from the item's title and description plus the info's
 * artist, album and year, resets the scroll position and opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows the track info dialog once the track info has arrived.
 */
final class TrackInfoReadyListener implements TrackInfoListener
{
    final Audio305438 owner;
    final AudioItem item;

    TrackInfoReadyListener(final Audio305438 owner,
                           final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings so
        // values from an earlier track do not show.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.stopRefreshAnimation();
        owner.showDialog(2);
    }
}
