/*
 * Receives track info for one item and fills the activity's track-info fields before switching
 * from dialog 3 to dialog 2. The title and description always come from the item, and artist,
 * album and year come from the TrackInfo. The pending-request fields are cleared first, so a
 * finished lookup is no longer tracked.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305747TrackInfoListener implements com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.TrackInfoListener
{

    final Audio305747 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank and only the
        // item's title and description filled.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopRefreshSpinner();
        activity.showDialog(2);
    }

    Audio305747TrackInfoListener(Audio305747 audio305747, AudioItem audioItem)
    {
        activity = audio305747;
        item = audioItem;
    }
}
