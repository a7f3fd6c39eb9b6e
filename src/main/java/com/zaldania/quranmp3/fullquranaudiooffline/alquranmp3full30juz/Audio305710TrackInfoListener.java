/*
 * Receives track info for one AudioItem, copies it into the Audio305710 activity's track-info
 * fields, and then replaces dialog 3 with dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305710TrackInfoListener implements com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.TrackInfoListener
{

    final Audio305710 activity;
    final AudioItem item;

    Audio305710TrackInfoListener(Audio305710 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Clears the pending task and item references before the fields for the new dialog are
        // filled.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // With null track info, artist, album and year become empty strings rather than null.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Sets the scroll position back to 0 for each new result.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.hideRefreshAction();
        activity.showDialog(2);
    }
}
