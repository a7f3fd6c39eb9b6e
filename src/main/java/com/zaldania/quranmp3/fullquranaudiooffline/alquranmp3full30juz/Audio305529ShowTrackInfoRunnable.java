/*
 * Fills the owner's track info fields from one item, with every tag field blank, and shows dialog
 * 2. It matches the null-info path of Audio305529TrackInfoListener except for when the refresh
 * animation stops.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305529ShowTrackInfoRunnable implements Runnable
{
    final Audio305529 owner;

    /**
     * Item whose title and description fill the dialog.
     */
    final AudioItem item;

    Audio305529ShowTrackInfoRunnable(final Audio305529 audio, final AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Here refreshing stops
        // before the fields are filled.
        owner.removeDialog(3);
        // Clearing trackInfoTask and trackInfoItem drops the references to the lookup that was
        // pending.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // showingTrackInfo is set to true before showDialog(2), as in the listener.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
