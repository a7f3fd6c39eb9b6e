/*
 * Copies a finished track-info lookup for one AudioItem into the Audio305542 activity's fields and
 * opens dialog 2, after removing dialog 3 and clearing the activity's task and item references.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305542TrackInfoListener
    implements TrackInfoListener
{

    Audio305542TrackInfoListener(Audio305542 audio305542, AudioItem audioitem)
    {
        activity = audio305542;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year set to empty
        // strings; title and description always come from the item, and the Shoutcast field is
        // always cleared.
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
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }

    final Audio305542 activity;
    final AudioItem item;
}
