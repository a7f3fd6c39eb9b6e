/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank. It clears the pending lookup and stops the refresh animation, then replaces
 * dialog 3 with dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305485ShowTrackInfoRunnable
    implements Runnable
{

    final Audio305485 activity;
    final AudioItem item;

    Audio305485ShowTrackInfoRunnable(Audio305485 audio305485, AudioItem audioitem)
    {
        activity = audio305485;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Resets the scroll position so the new details are shown from the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
