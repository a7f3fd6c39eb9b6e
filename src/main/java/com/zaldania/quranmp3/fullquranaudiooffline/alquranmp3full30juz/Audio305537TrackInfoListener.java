/*
 * Copies the result of a track info lookup for one AudioItem into Audio305537's info fields, then
 * shows dialog 2. It also clears the outer's trackInfoTask and pendingTrack references once the
 * result arrives.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305537TrackInfoListener implements TrackInfoListener {
    
    final Audio305537 outer;
    final AudioItem item;

    Audio305537TrackInfoListener(Audio305537 audio305537, AudioItem arrayitem)
    {
        outer = audio305537;
        item = arrayitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the item.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
        outer.infoTitle = item.title;
        // A null trackinfo sets artist, album and year to empty strings, so values from an earlier
        // track are not carried over.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // Reset for each new track so an earlier scroll offset is not reused.
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.stopRefreshAnimation();
        outer.showDialog(2);
    }
}
