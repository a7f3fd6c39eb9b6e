/*
 * Runnable that shows an item's info with no metadata. It closes dialog 3, clears the pending task
 * and item, hides the refresh item, resets scrollY, fills the fields with the item's title and
 * description and blank metadata, then opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305433ShowTrackInfoRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.hideRefreshItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.scrollY = 0;
        // Every field is set before showDialog(2), so the dialog shows this item's values.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio305433 audio;
    final AudioItem item;
    Audio305433ShowTrackInfoRunnable(Audio305433 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }
}
