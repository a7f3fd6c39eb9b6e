/*
 * Runnable that shows an item's info with no metadata. It closes dialog 3, clears the pending
 * lookup task and item, stops the refresh animation, fills the track-info fields with the item's
 * title and description and blank artist, album and year, then opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305431ShowTrackInfoRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag and every text field are set before showDialog(2), so the dialog is built from
        // this item's values.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio305431 audio;
    final AudioItem item;
    Audio305431ShowTrackInfoRunnable(Audio305431 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }
}
