/*
 * Fills the outer Audio305575's track-info fields from an AudioItem and an optional TrackInfo
 * result, then replaces dialog 3 with dialog 2 to display them.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305575TrackInfoListener implements TrackInfoListener
{
    final Audio305575 outer;
    final AudioItem item;

    Audio305575TrackInfoListener(Audio305575 audio305575stream, AudioItem audioitem)
    {
        outer = audio305575stream;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The lookup state is cleared after the scroll is reset and before dialog 2 is shown.
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings;
        // the title and description always come from the item.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The task and pending item are cleared before showDialog(2), so the lookup counts as
        // finished when the dialog opens.
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
