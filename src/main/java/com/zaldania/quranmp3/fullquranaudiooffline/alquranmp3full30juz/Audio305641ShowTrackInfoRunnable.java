/*
 * Removes dialog 3, clears the pending lookup task and item, and stops the refresh spinner. It
 * then opens dialog 2 with only the item's title and description.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305641ShowTrackInfoRunnable
    implements Runnable
{

    final Audio305641 activity;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.stopRefreshSpinner();
        activity.trackInfoTitle = audioItem.title;
        // Artist, album, year and shoutcast become empty strings, so no values from an earlier
        // track are carried over.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // The scroll position goes back to the top and the showing flag is set before
        // showDialog(2) runs.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio305641ShowTrackInfoRunnable(Audio305641 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }
}
