/*
 * Receives track info for one item and fills the activity's track-info fields before opening
 * dialog 2. First it removes dialog 3 and clears the pending task and item. Title and description
 * come from the item, the shoutcast field is always blank, and scroll resets to the top.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305670TrackInfoListener implements TrackInfoListener
{
    final Audio305670 activity;
    final AudioItem item;

    Audio305670TrackInfoListener(Audio305670 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank rather than left
        // over from an earlier track.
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
}
