/*
 * Shows Audio305575's info dialog for an item that has no fetched metadata. Title and description
 * come from the item, and artist, album, year and shoutcast are blanked.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305575ShowTrackInfoRunnable implements Runnable
{
    final Audio305575 outer;
    final AudioItem item;

    Audio305575ShowTrackInfoRunnable(Audio305575 audio305575stream, AudioItem audioitem)
    {
        outer = audio305575stream;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // In this class the refresh animation stops right after dialog 3 is removed and before the
        // request fields are cleared.
        outer.stopRefreshAnimation();
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
