/*
 * Shows dialog 2 for the item, using its title and description plus the artist, album and year
 * from the lookup result. It first removes dialog 3 and clears the activity's pending lookup
 * fields.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305485TrackInfoListener
    implements TrackInfoListener
{

    final Audio305485 activity;
    final AudioItem item;

    Audio305485TrackInfoListener(Audio305485 audio305485, AudioItem audioitem)
    {
        activity = audio305485;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        // The fields are filled after the lookup is cleared.
        if(trackinfo != null)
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
        // Shoutcast is always blank on this path, whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The refresh animation stops only after every field is set, just before dialog 2 is
        // shown.
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }
}
