/*
 * Runnable that shows an item's own title and description in dialog 2, after removing dialog 3,
 * clearing the activity's pending lookup and blanking artist, album, year and shoutcast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305594ShowTrackInfoRunnable implements Runnable
{
    final Audio305594 outer;
    final AudioItem item;

    Audio305594ShowTrackInfoRunnable(Audio305594 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.stopRefreshSpinner();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The scroll position is reset before showDialog, so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
