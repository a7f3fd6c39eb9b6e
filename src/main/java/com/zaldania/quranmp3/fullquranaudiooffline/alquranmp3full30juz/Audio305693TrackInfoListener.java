/*
 * Fills Audio305693's track-info fields when a TrackInfo lookup finishes, then opens dialog 2. The
 * title and description always come from the item, and artist, album and year come from the result
 * when it is present.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305693TrackInfoListener implements TrackInfoListener
{
    final Audio305693 activity;
    final AudioItem item;

    Audio305693TrackInfoListener(Audio305693 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings instead of leaving them
        // unchanged.
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.hideRefreshItem();
        activity.showDialog(2);
    }
}
