/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * left empty. It removes dialog 3, clears the pending task and resets scrolling to the top, then
 * shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305664ShowTrackInfoRunnable
    implements Runnable
{
    final Audio305664 owner;
    final AudioItem item;

    Audio305664ShowTrackInfoRunnable(Audio305664 audio305664, AudioItem audioitem)
    {
        owner = audio305664;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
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
