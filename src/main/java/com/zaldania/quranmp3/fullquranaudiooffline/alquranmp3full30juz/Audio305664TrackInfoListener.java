/*
 * Fills the owner's track-info fields from a TrackInfo lookup and the item, then shows dialog 2.
 * Before that it removes dialog 3, clears the pending task and item, and resets scrolling to the
 * top.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305664TrackInfoListener
    implements TrackInfoListener
{
    final Audio305664 owner;
    final AudioItem item;

    Audio305664TrackInfoListener(Audio305664 audio305664, AudioItem audioitem)
    {
        owner = audio305664;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackinfo gives empty artist, album and year, so values from an earlier track
        // never remain.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.hideRefreshAction();
        owner.showDialog(2);
    }
}
