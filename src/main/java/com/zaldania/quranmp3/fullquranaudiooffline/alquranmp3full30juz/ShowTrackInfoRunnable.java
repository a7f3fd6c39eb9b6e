/*
 * A Runnable that closes dialog 3, clears the owner's pending track-info request, stops the
 * refresh animation and fills the owner's track-info fields from the item alone before opening
 * dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Audio305438 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio305438 owner,
                          final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // Empty strings overwrite any artist, album, year and shoutcast values left over from a
        // track shown earlier.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
